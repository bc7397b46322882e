/*
 * Authenticates GVI requests by user name alone, with no password, and checks on every later
 * request that the same name is still sent. Anonymous logon is turned off through
 * initAnonymousLogon. On the first request, doFilter reads the name, and performLogin
 * authenticates it and stores the principal under "dorveFen.principal". After that,
 * checkGviLoggedPrincipal compares each request's name with the stored principal. A later request
 * without a name invalidates the whole session, while a request with a different name is only
 * refused.
 */
package rallemex.dorvefen.server.authentication;

import rallemex.common.credentials.CdCredentials;
import rallemex.common.gvi.GviConstants;
import rallemex.common.utils.CdStringUtils;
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

import org.jetbrains.annotations.Nullable;

public class DorveFenGviTrustedAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
    /**
     * No password parameter is defined here, so the name is the only credential read from the
     * request.
     */
    private static final String USER_PARAM = GviConstants.Param.userName.name();

    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }

    @Override
    protected boolean initAnonymousLogon(FilterConfig configuration) {
        // Always false, whatever the filter configuration holds.
        return false;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest)) return;

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        final HttpSession session = request.getSession();

        final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal == null) {
            final CdCredentials credentials = getCredentials(request);
            if (credentials != null) {
                performLogin(request, response, filterChain, credentials);
            } else {
                // A first request without a user name gets NOT_AUTH_NO_CREDENTIALS, and the
                // session is left unchanged.
                replyNotAuthGvi(request, response, null, new GviError(GviErrorCode.NOT_AUTH_NO_CREDENTIALS, "GVI"));
            }
        } else {
            final CdCredentials credentials = getCredentials(request);
            if (credentials != null) {
                // Even with a principal in the session, each request must repeat the user name,
                // which is compared but not authenticated again.
                checkGviLoggedPrincipal(request, response, filterChain, principal, credentials);
            } else {
                // The session is invalidated before the reply, so the stored principal is dropped
                // and the next request must log in again from its user name.
                session.invalidate();
                replyNotAuthGvi(request, response, null, new GviError(GviErrorCode.NOT_AUTH_NO_CREDENTIALS, "GVI"));
            }
        }
    }

    @Nullable
    private CdCredentials getCredentials(HttpServletRequest request) throws IOException, ServletException {
        final String userInformation = request.getParameter(USER_PARAM);
        if (CdStringUtils.isEmpty(userInformation)) return null;
        // The password argument is null, so any password parameter the client sends is ignored.
        return CdCredentials.extractCredentials(userInformation, null);
    }

    private void performLogin(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, CdCredentials credentials) throws IOException, ServletException {
        try {
            final OlapPrincipal authenticatedPrincipal = authenticate("HTTP Request Trusted",
                    IOlapProtocol.GVI,
                    request,
                    credentials.userName,
                    null,
                    credentials.userRole);
            // Unlike the exception paths, a null principal is logged with the user name as a
            // warning before the NOT_AUTH_USER reply.
            if (authenticatedPrincipal == null) {
                OlapLoggers.AUTHENTICATION.warn("authentication failed (user:" + credentials.userName + ")");
                replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_USER, credentials.userName, "GVI"));
                return;
            }

            // The debug check skips building the message, including the getRoleName call, when
            // debug logging is off.
            if (OlapLoggers.AUTHENTICATION.isDebugEnabled()) {
                OlapLoggers.AUTHENTICATION.debug("authentication GVI trusted setup (user:" + authenticatedPrincipal.getName() + ") (role:" + authenticatedPrincipal.getRoleName() + ")");
            }

            final HttpSession session = request.getSession();
            // Later requests in this session go through checkGviLoggedPrincipal instead of
            // performLogin.
            session.setAttribute("dorveFen.principal", authenticatedPrincipal);
            filterChain.doFilter(request, response);
        } catch (OlapMissingRoleException ex) {
            OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_ROLE_MISSING, credentials.userName, "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapMaxUserExceededException ex) {
            OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_ROLE_USER_COUNT, credentials.userName, "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapPermissionsException ex) {
            OlapLoggers.AUTHENTICATION.warn("authentication failed", ex);
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_USER, credentials.userName, "GVI"));
        }
    }

    /**
     * Passes the request on only when isSameUser accepts the requested name for the stored
     * principal. On a mismatch it replies NOT_AUTH_USER_MISMATCH with both names: a session logged
     * in as alice that receives userName=bob gets an error carrying "bob" and "alice". The session
     * and its principal stay in place after the refusal.
     */
    protected void checkGviLoggedPrincipal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, OlapPrincipal principal, CdCredentials credentials) throws IOException, ServletException {
        final String principalName = principal.getName();

        final String requestName = credentials.userName;

        if (!isSameUser(principal, requestName)) {
            // String.valueOf turns a null name into the text "null" rather than passing null into
            // the error.
            replyNotAuthGvi(request, response, requestName, new GviError(GviErrorCode.NOT_AUTH_USER_MISMATCH, String.valueOf(requestName), "GVI", principalName, String.valueOf(requestName)));
            return;
        }

        filterChain.doFilter(request, response);
    }
}
