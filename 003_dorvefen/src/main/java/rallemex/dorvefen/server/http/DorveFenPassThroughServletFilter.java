/*
 * Logs, at debug level, which principal an HTTP request belongs to and then always passes it down
 * the chain unchanged. Only an existing session is looked at.
 */
package rallemex.dorvefen.server.http;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class DorveFenPassThroughServletFilter implements Filter
{
    /**
     * Constructor for DorveFenPassThroughServletFilter.
     */
    public DorveFenPassThroughServletFilter()
    {
        super();
    }

    /**
     * @see Filter#destroy()
     */
    @Override
    public void destroy()
    {
    }

    /**
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        // Passing false never creates a session, so this logging filter does not start one for
        // anonymous requests.
        HttpSession session = req.getSession(false);
        if (session != null) {
            // The attribute must hold an OlapPrincipal or nothing; any other type fails the cast
            // with ClassCastException.
            OlapPrincipal dorveFenPrincipal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (dorveFenPrincipal != null) {
                // The guard skips building the message string when debug logging is off.
                if (OlapLoggers.AUTHENTICATION.isDebugEnabled())
                    OlapLoggers.AUTHENTICATION.debug("HTTP request : "
                            + dorveFenPrincipal.getName()
                            + "/"
                            + dorveFenPrincipal.getRoleName());
            }
            else if (OlapLoggers.AUTHENTICATION.isDebugEnabled())
                OlapLoggers.AUTHENTICATION.debug("HTTP request : no principal");
        }
        // Reached on every path, including when there is no session, so the filter never blocks a
        // request.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * @see Filter#init(FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

}
