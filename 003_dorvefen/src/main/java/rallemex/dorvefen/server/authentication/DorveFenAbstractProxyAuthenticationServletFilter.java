/*
 * An abstract layer over the authentication filter for proxy-based subclasses; it adds nothing of
 * its own, and its doInit only passes initialisation on to the base class.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public abstract class DorveFenAbstractProxyAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
//--------------------------------------------------------------------------
    protected DorveFenAbstractProxyAuthenticationServletFilter() {
    }
    //--------------------------------------------------------------------------
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }
}
