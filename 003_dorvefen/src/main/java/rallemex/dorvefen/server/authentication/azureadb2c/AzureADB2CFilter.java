/*
 * Guards each request that reaches it with the Azure AD B2C sign-in flow, driven by the
 * AzureADB2C_AuthHelper created in init. doFilter sends a request down one of three paths: a
 * sign-in reply carrying a code, ID token or error is handed to the helper and then passed on; a
 * request without a session sign-in is redirected to sign-in; a signed-in request has an expired
 * access token renewed silently and is passed on. Failures before passing on clear the session's
 * sign-in data and redirect to sign-in again, or to the password reset flow. chain sends the user
 * from the login redirect URI back to the URL saved in the state, but only within the same origin.
 */
package rallemex.dorvefen.server.authentication.azureadb2c;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.MsalException;

import rallemex.dorvefen.http.OlapHttpUtils;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_AuthHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_CookieHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_PasswordForgottenAuthHelperError;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_SessionManagementHelper;
import rallemex.dorvefen.server.authentication.azureadb2c.microsoft.AzureADB2C_State;
import rallemex.dorvefen.server.filter.DorveFenAbstractServletFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** 
 * Azure AD B2C Authentication Filter
 *   * http servlet filter
 *   * provide access to azure ad b2c authorization helper
 */
public class AzureADB2CFilter
extends DorveFenAbstractServletFilter {

	public static final Logger LOGGER = AzureADB2C.LOGGER;
	public static final Logger LOGGER_REQUEST = AzureADB2C.LOGGER_REQUEST;
	
	/**
	 * The constructor sets this to an empty list and this class never changes it, so every path
	 * goes through authentication.
	 */
	private List<String> excludedUrls;
	
	/**
	 * Created in init and shared by all requests, so doFilter must not run before init.
	 */
	private AzureADB2C_AuthHelper authHelper;
	
	public AzureADB2CFilter() {
		this.excludedUrls = Collections.emptyList();
	}
	
	@Override
	public void init(final FilterConfig filterConfig)
	throws ServletException {
		super.init(filterConfig);
		authHelper = new AzureADB2C_AuthHelper();
		authHelper.init(filterConfig);
	}
	
	@Override
	public void doFilter(
			final ServletRequest req,
			final ServletResponse res,
			final FilterChain chain)
	throws IOException, ServletException {

		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) res;
		
		LOGGER.debug("[azure] Azure AD B2C *** Filter *** " + OlapHttpUtils.getFullURL(request));
        OlapHttpUtils.logDEBUG(LOGGER_REQUEST, request);
        AzureADB2C_CookieHelper.logCookies(request);
        
		final String path = request.getServletPath();
		// Matched against the servlet path only, not the full URL.
		if ( this.excludedUrls.contains(path) ) {
			chain(request, response, chain);
			return;
		}
		
		setupProtocol(request);
		boolean chained = false;
		
		try {

			if ( containsAuthenticationCode(request) ) {

				LOGGER.debug("[azure] not-authenticated: with-authentication-code");
				
				// Retrieve the URL and query string, if any.
				final String requestURL = request.getRequestURL().toString();
				final String queryStr = request.getQueryString();
				final String fullURL = requestURL + ((queryStr == null) ? "" : ("?" + queryStr));

				// map the internal URLs to the externally visible ones
				final String xRequestURL = authHelper.toExternalURL(requestURL);
				final String xFullURL = authHelper.toExternalURL(fullURL);
				
				LOGGER.debug("[azure]  URL (internal) : " + fullURL);
				LOGGER.debug("[azure]  URL (external) : " + xFullURL);

				// This is where the redirect from AAD B2C is handled.
				// State parameter is validated and the code is used to get tokens.
				authHelper.processAuthenticationCodeRedirect(request, xRequestURL, xFullURL);
				
				// once authenticated clear the state and nonce cookies
				AzureADB2C_CookieHelper.clearStateNonceCookies(response);
				// Set just before chaining, so a failure from downstream processing is rethrown
				// instead of being handled as a sign-in error.
				chained = true;
				chain(request, response, chain);
				
			} else if ( !isAuthenticated(request) ) {
				
				LOGGER.debug("[azure] not-authenticated: auth redirect");
				// The response is now a redirect, so the request is not chained.
				authHelper.sendAuthRedirect(request, response, this.getRedirectUriSignIn(request));
				return;

			} else {

				// Check if access token is expired
				if ( isAccessTokenExpired(request) ) {
					LOGGER.debug("[azure] authenticated: expired (update silently auth. data)");
					// Silently acquire another access token and chain through
					authHelper.updateAuthDataUsingSilentFlow(request, response);
				}
				LOGGER.debug("[azure] authenticated");
				chained = true;
				chain(request, response, chain);
			}
			
		} catch ( MsalException authErr ) {
			// Any MSAL error drops the session's helper and the auth result, so the redirect
			// starts a fresh sign-in.
			LOGGER.error("[azure] unexpected MSAL error: "
			 + authErr.errorCode() + ": " + authErr.getMessage(), authErr);
			AzureADB2C_SessionManagementHelper.clearAuthHelper(request.getSession());
			AzureADB2C_SessionManagementHelper.clearAuthResult(request);
			authHelper.sendAuthRedirect(request, response, this.getRedirectUriSignIn(request));
		
		} catch (AzureADB2C_PasswordForgottenAuthHelperError authErr ) {
			// The password-forgotten error sends the user to the reset-password flow instead of
			// the normal sign-in.
			LOGGER.error("[azure] processing: AADB2C90118: The user has forgotten their password.");
			AzureADB2C_SessionManagementHelper.clearAuthHelper(request.getSession());
			AzureADB2C_SessionManagementHelper.clearAuthResult(request);
			authHelper.sendAuthRedirectResetPassword(request, response, this.getRedirectUriSignIn(request));
		
		} catch ( Throwable err ) {
			// An error of the chained request is the application's own: it is passed on as is.
			if ( chained ) {
				throw err;
			}
			LOGGER.error("[azure] unexpected error: " + err.getMessage(), err);
			AzureADB2C_SessionManagementHelper.clearAuthHelper(request.getSession());
			AzureADB2C_SessionManagementHelper.clearAuthResult(request);
			authHelper.sendAuthRedirect(request, response, this.getRedirectUriSignIn(request));
		}
	}
	
	/**
	 * The request is not used; the sign-in redirect URI is the helper's own.
	 */
	private String getRedirectUriSignIn(final HttpServletRequest request) {
		return authHelper.getRedirectUriSignIn();
	}
	
	/**
	 * True for a POST carrying "error", or for any method carrying "code" or "id_token", since &&
	 * binds tighter than ||; e.g. a GET with only "error" gives false and a GET with "code" gives
	 * true.
	 */
	private boolean containsAuthenticationCode(final HttpServletRequest httpRequest) {
		
		final Map<String, String[]> httpParameters = httpRequest.getParameterMap();
		final boolean isPostRequest = httpRequest.getMethod().equalsIgnoreCase("POST");
		final boolean containsErrorData = httpParameters.containsKey("error");
		final boolean containIdToken = httpParameters.containsKey("id_token");
		final boolean containsCode = httpParameters.containsKey("code");
		
		return isPostRequest && containsErrorData || containsCode || containIdToken;
	}

	private boolean isAuthenticated(final HttpServletRequest request) {
		return AzureADB2C_SessionManagementHelper.isAuthenticated(request);
	}
	
	/**
	 * Reached only after isAuthenticated returned true, so an auth result is expected. The
	 * comparison is strict: a token that expires exactly now still counts as valid.
	 */
	private boolean isAccessTokenExpired(final HttpServletRequest request) {
		final IAuthenticationResult result = AzureADB2C_SessionManagementHelper.getAuthResult(request);
		return result.expiresOnDate().before(new Date());
	}
	
	/**
	 * On the sign-in redirect URI, reads the original target from the "state" parameter and, if it
	 * has the same origin, redirects the browser there instead of chaining; any other request is
	 * simply chained.
	 */
	private void chain(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain chain)
	throws IOException, ServletException {
	
		final String requestURL = request.getRequestURL().toString();
		
		if ( requestURL.endsWith("dorveFen/console/aad/login") ) {
			
			LOGGER.debug("[azure] processing redirect URI sign in");
			final Map<String, String[]> params = request.getParameterMap();
			final String[] stateVS = params.get("state");
			// Only the first "state" value is used.
			final String stateV = stateVS[0];
			final AzureADB2C_State state 
			 = AzureADB2C_State.fromAuthorizeParam(stateV);
			final String requestedURL = state.requestedURL();
			LOGGER.debug("[azure] processing redirect URI sign in: " + requestedURL);
			// Off-origin targets are logged and ignored, and the request is chained as usual.
			if ( isSameOriginURL(requestURL, requestedURL) ) {
				response.sendRedirect(requestedURL);
				return;
			}
			LOGGER.warn("[azure] ignoring redirect URI sign in: " + requestedURL);
		}
		
		chain.doFilter(request, response);
	}
	
	private boolean isSameOriginURL(final String requestURL, final String url) {
		if ( url == null ) {
			return false;
		}
		try {
			final URI target = new URI(url);
			// A URL with no scheme and no authority, e.g. "/dorveFen/console", stays on the current
			// host and is accepted.
			if ( target.getScheme() == null && target.getRawAuthority() == null ) {
				return true;
			}
			return sameOrigin(target, new URI(requestURL))
				|| sameOrigin(target, new URI(authHelper.toExternalURL(requestURL)));
		} catch ( URISyntaxException | RuntimeException ex ) {
			return false;
		}
	}
	
	private static boolean sameOrigin(final URI a, final URI b) {
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
			&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
			&& portOf(a) == portOf(b);
	}
	
	/**
	 * An explicit port wins; otherwise 443 for https, 80 for http and -1 for other schemes, so two
	 * such URIs without ports compare equal on port.
	 */
	private static int portOf(final URI uri) {
		if ( uri.getPort() != -1 ) {
			return uri.getPort();
		}
		if ( "https".equalsIgnoreCase(uri.getScheme()) ) {
			return 443;
		}
		if ( "http".equalsIgnoreCase(uri.getScheme()) ) {
			return 80;
		}
		return -1;
	}
	
	@Override
	public void destroy() {
	}
}
