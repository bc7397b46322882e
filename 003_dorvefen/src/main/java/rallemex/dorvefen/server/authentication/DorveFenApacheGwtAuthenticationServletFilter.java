/*
 * Extends the Apache Basic filter for GWT clients by overriding the hook that runs after
 * authentication. The hook answers GWT security-check requests itself and passes every other
 * request down the chain. A user query returns user= plus name=role. A logout invalidates the
 * session and may write a redirect URL. A plain security check is refused, because the login has
 * already taken place.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DorveFenApacheGwtAuthenticationServletFilter extends DorveFenApacheAuthenticationServletFilter {
    //--------------------------------------------------------------------------
    public DorveFenApacheGwtAuthenticationServletFilter() {
    }
    //--------------------------------------------------------------------------
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }
    //--------------------------------------------------------------------------
    @Override
    protected void onBeforeFilterChain(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The character encoding is set before any parameter is read below, because request
        // parameters are decoded with the encoding in force when they are first read.
        servletRequest.setCharacterEncoding("UTF-8");
        servletResponse.setCharacterEncoding("UTF-8");
        // getSession(false) does not create a session. When there is none, the method returns
        // without answering and without continuing the chain.
        HttpSession session = ((HttpServletRequest) servletRequest).getSession(false);
        if (session == null) {
            return;
        }
        OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal == null) {
            throw new ServletException("internal error : unexpected GWT request with no principal (contact your administrator).");
        }
        // The checks run in a fixed order, so a request that carries several of these parameters
        // is handled by the first one found: user, then logout, then check.
        if (servletRequest.getParameter(GWT_SECURITY_CHECK_USER) != null) {
            Writer writer = new OutputStreamWriter(servletResponse.getOutputStream());
            String userRoleInformation = createUserRoleInformation(principal);
            String logoutDisabled = "";
            // logoutDisabled is empty, so the body is exactly user=name=role, for example
            // user=user1=viewer.
            writer.append("user=").append(userRoleInformation).append(logoutDisabled).close();
            if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
                OlapLoggers.AUTHENTICATION.debug("Apache GWT : user:" + userRoleInformation);
            }
        } else if (servletRequest.getParameter(GWT_SECURITY_CHECK_LOGOUT) != null) {
            performLogout((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
        } else if (servletRequest.getParameter(GWT_SECURITY_CHECK) != null) {
            // A request that reaches this hook has already been authenticated, so a login check
            // here is treated as an internal error.
            throw new ServletException("internal error : unexpected GWT security check (contact your administrator).");
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }
    //--------------------------------------------------------------------------
    protected void performLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The principal is read only for the log line, so an unknown user still has the session
        // invalidated.
        HttpSession session = request.getSession();
        if (session != null) {
            OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
            if (principal != null) {
                if (OlapLoggers.SESSIONS.isInfoEnabled()) {
                    OlapLoggers.SESSIONS.info("Apache GWT : dorveFen GWT session [" + session.getId() + "] logout for user [" + principal.getName() + "]");
                }
            } else if (OlapLoggers.SESSIONS.isInfoEnabled()) {
                OlapLoggers.SESSIONS.info("Apache GWT : dorveFen GWT session [" + session.getId() + "] logout for user [unknown]");
            }
            session.invalidate();
        }
        // Runs after the session is invalidated and writes the redirect body only when a logout
        // redirect URL was configured.
        onGwtLogout(request, response);
    }
}
