/*
 * Authenticates GVI requests from user name and password request parameters, and falls back to an
 * anonymous principal when anonymous logon is enabled. doFilter checks the HTTP session for a
 * principal under "dorveFen.principal" and passes the request straight through when one exists.
 * Otherwise getCredentials reads the parameters, and performLogin or performAnonymousLogin creates
 * the principal. Both login paths store it in the session before calling the chain, so only the
 * first request of a session needs credentials. Failures end the request with a GVI not-authorized
 * reply instead of calling the chain.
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

public class DorveFenGviRequestAuthenticationServletFilter extends DorveFenAbstractAuthenticationServletFilter {
    /**
     * The parameter names are the names of the shared GVI enum constants, so renaming those
     * constants changes the parameters clients must send.
     */
    private static final String USER_PARAM = GviConstants.Param.userName.name();
    private static final String PASSWD_PARAM = GviConstants.Param.userPassword.name();

    @Override
    public void doInit(DorveFenServerApplicationContext applicationContext, FilterConfig configuration) throws ServletException {
        super.doInit(applicationContext, configuration);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests return here without a response and without continuing the chain.
        if (!(servletRequest instanceof HttpServletRequest)) return;

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        final HttpSession session = request.getSession();

        final OlapPrincipal principal = (OlapPrincipal) session.getAttribute("dorveFen.principal");
        if (principal == null) {
            final CdCredentials credentials = getCredentials(request);
            if (credentials != null) {
                performLogin(request, response, filterChain, credentials);
            } else if (anonymousLogon) {
                performAnonymousLogin(request, response, filterChain);
            } else {
                // With neither credentials nor anonymous logon, the request fails with
                // NOT_AUTH_NO_CREDENTIALS and no user name.
                replyNotAuthGvi(request, response, null, new GviError(GviErrorCode.NOT_AUTH_NO_CREDENTIALS, "GVI"));
            }
        } else {
            // Credentials on a request whose session already has a principal are never read, so
            // sending another user name does not switch the logged-in user.
            filterChain.doFilter(request, response);
        }
    }

    @Nullable
    private CdCredentials getCredentials(HttpServletRequest request) throws IOException, ServletException {
        final String userInformation = request.getParameter(USER_PARAM);
        // A missing or empty user name yields null, which sends doFilter to the anonymous or
        // no-credentials branch. The password is read only after this check and may itself be
        // null.
        if (CdStringUtils.isEmpty(userInformation)) return null;
        final String password = request.getParameter(PASSWD_PARAM);

        // extractCredentials is inherited and builds the name, password and role that performLogin
        // passes to authenticate.
        return extractCredentials(userInformation, password);
    }

    private void performLogin(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain, CdCredentials credentials) throws IOException, ServletException {
        try {
            final OlapPrincipal authenticatedPrincipal = authenticate("HTTP Request",
                    IOlapProtocol.GVI,
                    request,
                    credentials.userName,
                    credentials.userPassword,
                    credentials.userRole);
            if (authenticatedPrincipal != null) {
                final HttpSession session = request.getSession();
                // Storing the principal before calling the chain means the next request in this
                // session skips authentication.
                session.setAttribute("dorveFen.principal", authenticatedPrincipal);
                filterChain.doFilter(request, response);
            } else {
                // A null result with no exception is reported as NOT_AUTH_USER for the supplied
                // user name.
                replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_USER, credentials.userName, "GVI"));
            }
        } catch (OlapMissingRoleException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            // Error replies here use the user name from the request credentials rather than one
            // taken from the exception.
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_ROLE_MISSING, credentials.userName, "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapMaxUserExceededException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_ROLE_USER_COUNT, credentials.userName, "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapPermissionsException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            replyNotAuthGvi(request, response, credentials.userName, new GviError(GviErrorCode.NOT_AUTH_USER, credentials.userName, "GVI"));
        }
    }

    private void performAnonymousLogin(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            final HttpSession session = request.getSession();
            // The inherited method creates the anonymous principal with the label "HTTP Request".
            // It can throw the same authorization exceptions as a named login, and these are
            // reported under the name "anonymous".
            session.setAttribute("dorveFen.principal", createAuthenticatedAnonymousPrincipal("HTTP Request"));
            filterChain.doFilter(request, response);
        } catch (OlapMissingRoleException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            replyNotAuthGvi(request, response, "anonymous", new GviError(GviErrorCode.NOT_AUTH_ROLE_MISSING, "anonymous", "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapMaxUserExceededException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            replyNotAuthGvi(request, response, "anonymous", new GviError(GviErrorCode.NOT_AUTH_ROLE_USER_COUNT, "anonymous", "GVI", ex.getLocalizedMessage(babylon)));
        } catch (OlapPermissionsException ex) {
            OlapLoggers.AUTHENTICATION.warn("GVI authentication failed", ex);
            replyNotAuthGvi(request, response, "anonymous", new GviError(GviErrorCode.NOT_AUTH_USER, "anonymous", "GVI"));
        }
    }
}
