/*
 * Answers the GWT client's security-check requests for a session that already holds
 * "dorveFen.principal", which this filter never sets itself. The parameters are checked in order:
 * j_security_check_user writes "user=" plus the principal's role information,
 * j_security_check_logout invalidates the session and then calls onGwtLogout, and a
 * j_security_check login is refused. Any other request goes on down the chain. Because of that
 * order, a request carrying both user and logout parameters gets only the user information.
 */
package rallemex.dorvefen.server.authentication.passthrough;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.authentication.DorveFenAbstractAuthenticationServletFilter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenPassthroughGwtAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest)) {
            return;
        }
        if (!(servletResponse instanceof HttpServletResponse)) {
            return;
        }

        doFilter((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse, filterChain);
    }

    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The request encoding must be set before the first getParameter call, or parameter values
        // may be decoded with a different charset.
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");

        HttpSession session = request.getSession(false);
        // Without a session the request ends here: the chain is not called and no body is written.
        if (session == null) {
            return;
        }
        
        OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal == null) {
            throw new ServletException("dorveFen authentication [" + getAuthenticationServiceName() + "] error : (GWT) missing authenticated principal");
        }

        if (request.getParameter("j_security_check_user") != null) {
            Writer writer = new OutputStreamWriter(response.getOutputStream());

            String userRoleInformation = createUserRoleInformation(principal);
            String logoutDisabled = "";

            // close() flushes the text and closes the response output stream, which completes the
            // reply.
            writer.append("user=").append(userRoleInformation).append(logoutDisabled).close();

            if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
                OlapLoggers.AUTHENTICATION.debug("[auth] (GWT) user: " + userRoleInformation);
            }

            return;
        }
        if (request.getParameter("j_security_check_logout") != null) {
            performLogout(request, response);
            return;
        }

        if (request.getParameter("j_security_check") != null) {
            throw new ServletException("dorveFen authentication [" + getAuthenticationServiceName() + "] error : (GWT) unexpected security check");
        }

        filterChain.doFilter(request, response);
    }

    protected void performLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession() creates a session when none exists; when called from doFilter, a session is
        // already present.
        HttpSession session = request.getSession();
        if (session != null) {
            OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (principal != null) {
                if (OlapLoggers.SESSIONS.isInfoEnabled()) {
                    OlapLoggers.SESSIONS.info("dorveFen GWT (token) session [" + session.getId()  + "] logout for user [" + principal.getName() + "]");
                }
            }
            else {
                if (OlapLoggers.SESSIONS.isInfoEnabled()) {
                    OlapLoggers.SESSIONS.info("dorveFen GWT (token) session [" + session.getId()  + "] logout for user [unknown]");
                }
            }

            session.invalidate();
        }

        // Runs after the session has been invalidated, whether or not it held a principal.
        onGwtLogout(request, response);
    }
}
