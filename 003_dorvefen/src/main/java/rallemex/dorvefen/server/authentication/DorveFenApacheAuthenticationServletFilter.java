/*
 * Authenticates requests from the HTTP Basic Authorization header, using only the user name that
 * the header carries. A principal already in the session is reused when the authentication service
 * says it belongs to the same user; a different user causes the session to be invalidated. With no
 * principal, the name goes to authenticate without a password, and a resulting principal is stored
 * in the session. A missing principal or a failed role check gives a 403 reply. Successful
 * requests go through onBeforeFilterChain, a hook that subclasses can override.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.common.IOlapProtocol;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.http.HttpHeader;

public class DorveFenApacheAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
//--------------------------------------------------------------------------
    public DorveFenApacheAuthenticationServletFilter() {
    }
//--------------------------------------------------------------------------
    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }
    //--------------------------------------------------------------------------
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Requests that are not HTTP end here without the chain running, so nothing further
        // handles them.
        if (!(servletRequest instanceof HttpServletRequest)) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getSession creates a session when there is none, so later steps can always read and
        // store the principal.
        HttpSession session = request.getSession();
        String credentials = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        if (CdStringUtils.isEmpty(credentials)) {
            throw new ServletException("dorveFen authentication [" + getAuthenticationServiceName() + "] error : missing user credentials");
        }
        // HTTP Basic : "<scheme> base64(user:password)"
        int pos = credentials.indexOf(' ');
        // Drops the scheme word up to the first space, so "Basic <token>" becomes "<token>". With
        // no space, indexOf gives -1 and the whole value is kept.
        credentials = credentials.substring(pos + 1);
        credentials = new String(Base64.getDecoder().decode(credentials), StandardCharsets.ISO_8859_1);
        // The decoded text has the form user:password, for example user1:secret, and only the part
        // before the first colon is kept as the user name.
        pos = credentials.indexOf(':');
        String userName = credentials.substring(0, pos);
        if (CdStringUtils.isEmpty(credentials)) {
            throw new ServletException("dorveFen authentication [" + getAuthenticationServiceName() + "] error : missing user credentials");
        }
        OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal != null) {
            if (isSameUser(principal, userName)) {
                onBeforeFilterChain(request, response, filterChain);
            } else {
                // On a user mismatch neither the chain nor an error reply runs for this request.
                // The next request gets a new session with no principal and is authenticated
                // again.
                session.invalidate();
            }
        } else {
            try {
                // Only the user name from the header is passed; the password and role arguments
                // are null.
                OlapPrincipal authenticatedPrincipal = authenticate("Apache HTTP Basic", IOlapProtocol.NA, request, userName, null, null);
                if (authenticatedPrincipal != null) {
                    session.setAttribute("dorveFen.principal", authenticatedPrincipal);
                    onBeforeFilterChain(request, response, filterChain);
                } else {
                    replyNotAuthorized(response, userName);
                }
            } catch (OlapPermissionsException ex) {
                OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
                replyNotAuthorized(response, userName);
            }
        }
    }
    //--------------------------------------------------------------------------
    protected void replyNotAuthorized(ServletResponse servletResponse, String userName) throws IOException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The user name comes from the request header, so the translated message is HTML-escaped
        // before it is sent as the 403 error text.
        String message = babylon.translate("userNotAuthorized", userName);
        String escaped = StringEscapeUtils.escapeHtml(message);
        response.sendError(HttpServletResponse.SC_FORBIDDEN, escaped);
    }
    //--------------------------------------------------------------------------
    protected void onBeforeFilterChain(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The default hook simply continues the chain. The GWT subclass overrides it to answer its
        // security-check requests.
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
