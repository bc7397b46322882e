/*
 * Lets a request through when its HTTP session already holds a principal, and otherwise
 * authenticates it once through the inherited authenticate call, passing no user name, password or
 * role. A successful result is stored under "dorveFen.principal", so later requests in the same
 * session take the early pass-through in doFilter. Failures end the request with a GVI
 * not-authorized reply whose error code depends on what went wrong, and the chain is not called in
 * that case.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenGviProxyAuthenticationServletFilter extends DorveFenAbstractProxyAuthenticationServletFilter {
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws ServletException, IOException {
        // Requires an HTTP request and response, since both casts are unchecked and anything else
        // fails with a ClassCastException.
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        final HttpSession session = request.getSession();

        // The other GVI filters store their principal under the same key, so a principal set by
        // any of them lets this request pass as well.
        final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal != null) {
            filterChain.doFilter(request, response);
            return;
        }

        performLogin(session, request, response, filterChain);
    }

    private void performLogin(HttpSession session, HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            // The label "Proxy GVI" and the GVI protocol go to authenticate, and the three nulls
            // leave user name, password and role unset, so the request is its only other input.
            final OlapPrincipal authenticatedPrincipal = authenticate("Proxy GVI", IOlapProtocol.GVI, request, null, null, null);
            if (authenticatedPrincipal != null) {
                session.setAttribute("dorveFen.principal", authenticatedPrincipal);
                filterChain.doFilter(request, response);
            } else {
                // A null principal with no exception is reported as an unknown user, with "n/a" in
                // place of the name because none was supplied.
                replyNotAuthGvi(request, response, "n/a", new GviError(GviErrorCode.NOT_AUTH_USER, "n/a", "GVI"));
            }
        } catch (OlapMissingRoleException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            // Here the user name comes from the exception, because this filter never read one from
            // the request.
            replyNotAuthGvi(request, response, ex.getUserName(), new GviError(GviErrorCode.NOT_AUTH_ROLE_MISSING, ex.getUserName(), "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapMaxUserExceededException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            // An exceeded user limit maps to NOT_AUTH_ROLE_USER_COUNT. As in the missing-role
            // case, the reply carries the exception's message localized through babylon.
            replyNotAuthGvi(request, response, ex.getUserName(), new GviError(GviErrorCode.NOT_AUTH_ROLE_USER_COUNT, ex.getUserName(), "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapPermissionsException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            // A plain permissions failure reports NOT_AUTH_USER with no detail message.
            replyNotAuthGvi(request, response, ex.getUserName(), new GviError(GviErrorCode.NOT_AUTH_USER, ex.getUserName(), "GVI"));
        }
    }
}
