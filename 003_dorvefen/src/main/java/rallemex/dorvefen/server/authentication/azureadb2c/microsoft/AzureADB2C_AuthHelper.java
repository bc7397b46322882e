package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import com.microsoft.aad.msal4j.AuthorizationCodeParameters;
import com.microsoft.aad.msal4j.AuthorizationRequestUrlParameters;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.Prompt;
import com.microsoft.aad.msal4j.ResponseMode;
import com.microsoft.aad.msal4j.SilentParameters;
import com.nimbusds.jwt.JWTParser;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.server.authentication.azureadb2c.AzureADB2C;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * The Azure AD B2C sign-in (authorization code flow, msal4j) of the filter. Its settings are the
 * filter init parameters:
 * <ul>
 * <li>clientId, clientSecret : the application registration (mandatory)</li>
 * <li>authority : the sign-up/sign-in user flow authority, e.g.
 * https://TENANT.b2clogin.com/tfp/TENANT.onmicrosoft.com/B2C_1_susi/ (mandatory)</li>
 * <li>resetPasswordAuthority : the reset password user flow authority (optional)</li>
 * <li>redirectUri : the sign-in redirect URI as registered, e.g.
 * https://HOST/dorveFen/console/aad/login (mandatory)</li>
 * <li>scopes : additional scopes, space separated (optional)</li>
 * <li>internalURL, externalURL : URL prefixes mapping the URLs seen by the server to the ones
 * seen by the browser behind a reverse proxy (optional)</li>
 * </ul>
 */
public class AzureADB2C_AuthHelper implements Serializable {
    private static final long serialVersionUID = -6046785427712283405L;

    private static final Logger LOGGER = AzureADB2C.LOGGER;

    private String clientId;
    /**
     * Transient: the secret is not written when the helper is serialized with the HTTP session.
     */
    private transient String clientSecret;
    private String authority;
    @Nullable
    private String resetPasswordAuthority;
    private String redirectUriSignIn;
    private Set<String> scopes = Collections.emptySet();
    @Nullable
    private String internalURL;
    @Nullable
    private String externalURL;

    /**
     * Reads the filter init parameters; a missing or blank mandatory one fails the filter init
     * with a ServletException.
     */
    public void init(FilterConfig config) throws ServletException {
        clientId = mandatory(config, "clientId");
        clientSecret = mandatory(config, "clientSecret");
        authority = mandatory(config, "authority");
        redirectUriSignIn = mandatory(config, "redirectUri");
        resetPasswordAuthority = optional(config, "resetPasswordAuthority");
        internalURL = optional(config, "internalURL");
        externalURL = optional(config, "externalURL");
        // Scopes are split on spaces and commas; e.g. " openid, offline_access " gives {openid,
        // offline_access}.
        final String scopesP = optional(config, "scopes");
        final Set<String> s = new HashSet<>();
        if (scopesP != null) {
            for (String scope : scopesP.trim().split("[\\s,]+")) {
                // A leading separator yields an empty first token, e.g. ",openid" splits as {"",
                // "openid"}.
                if (!scope.isEmpty()) {
                    s.add(scope);
                }
            }
        }
        scopes = Collections.unmodifiableSet(s);
        // The client secret is never logged.
        LOGGER.info("[azure] clientId : " + clientId);
        LOGGER.info("[azure] authority : " + authority);
        LOGGER.info("[azure] reset password authority : " + resetPasswordAuthority);
        LOGGER.info("[azure] redirect URI : " + redirectUriSignIn);
        LOGGER.info("[azure] scopes : " + scopes);
    }

    private static String mandatory(FilterConfig config, String name) throws ServletException {
        final String value = optional(config, name);
        if (value == null) {
            throw new ServletException("Azure AD B2C : missing filter parameter [" + name + "]");
        }
        return value;
    }

    @Nullable
    private static String optional(FilterConfig config, String name) {
        final String value = config.getInitParameter(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    public String getRedirectUriSignIn() {
        return redirectUriSignIn;
    }

    /**
     * Maps an internal URL to the one seen by the browser (unchanged without mapping).
     */
    public String toExternalURL(String url) {
        if (internalURL != null && externalURL != null && url.startsWith(internalURL)) {
            return externalURL + url.substring(internalURL.length());
        }
        return url;
    }

    /**
     * A new client is built on each call; B2C and plain Azure AD authorities go through different
     * msal4j builder methods.
     */
    private ConfidentialClientApplication application(String authorityURL) throws MalformedURLException {
        final ConfidentialClientApplication.Builder builder = ConfidentialClientApplication.builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret));
        if (AzureADB2C_AuthorityHelper.detectB2CAuthorityType(new URL(authorityURL))) {
            builder.b2cAuthority(authorityURL);
        } else {
            builder.authority(authorityURL);
        }
        return builder.executorService(AzureADB2C.executorService()).build();
    }

    /**
     * Redirects the browser to the sign-in user flow; the requested URL travels in the state.
     */
    public void sendAuthRedirect(HttpServletRequest request, HttpServletResponse response, String redirectUri) throws IOException {
        sendRedirect(request, response, authority, redirectUri);
    }

    /**
     * Redirects the browser to the reset password user flow (the sign-in one when not set up).
     */
    public void sendAuthRedirectResetPassword(HttpServletRequest request, HttpServletResponse response, String redirectUri) throws IOException {
        sendRedirect(request, response, resetPasswordAuthority != null ? resetPasswordAuthority : authority, redirectUri);
    }

    /**
     * The URL to return to is the one the browser sees, query included, and travels inside the
     * state parameter. The cookies keep only the state id and nonce, so the redirect back can be
     * checked against this browser.
     */
    private void sendRedirect(HttpServletRequest request, HttpServletResponse response, String authorityURL, String redirectUri) throws IOException {
        final String query = request.getQueryString();
        final String requested = toExternalURL(request.getRequestURL().toString()) + (query != null ? "?" + query : "");
        final AzureADB2C_State state = AzureADB2C_State.create(requested);
        // The nonce comes back as a claim of the ID token and is compared with its cookie after
        // the code is redeemed.
        final String nonce = UUID.randomUUID().toString();
        AzureADB2C_CookieHelper.setStateNonceCookies(request, response, state.id(), nonce);
        final String url;
        try {
            final AuthorizationRequestUrlParameters parameters = AuthorizationRequestUrlParameters
                    .builder(redirectUri, scopes)
                    .responseMode(ResponseMode.QUERY)
                    .prompt(Prompt.SELECT_ACCOUNT)
                    .state(state.toAuthorizeParam())
                    .nonce(nonce)
                    .build();
            url = application(authorityURL).getAuthorizationRequestUrl(parameters).toString();
        } catch (MalformedURLException ex) {
            throw new IOException("Azure AD B2C : invalid authority [" + authorityURL + "]", ex);
        }
        LOGGER.debug("[azure] redirect to " + url);
        response.setStatus(HttpServletResponse.SC_FOUND);
        response.sendRedirect(url);
    }

    /**
     * The redirect back from Azure AD B2C: checks the state and nonce (cookies), redeems the code
     * for the tokens and keeps the result (and this helper) in the session.
     */
    public void processAuthenticationCodeRedirect(HttpServletRequest request, String currentUri, String fullUrl)
            throws AzureADB2C_PasswordForgottenAuthHelperError, IOException {
        final String error = request.getParameter("error");
        if (error != null) {
            final String description = request.getParameter("error_description");
            // AADB2C90118 inside the description means 'forgot password': the caller is expected
            // to start the reset password user flow.
            if (description != null && description.contains(AzureADB2C_PasswordForgottenAuthHelperError.ERROR_CODE)) {
                throw new AzureADB2C_PasswordForgottenAuthHelperError(description);
            }
            throw new IOException("Azure AD B2C authentication error : " + error + " : " + description);
        }

        final String stateParam = request.getParameter("state");
        if (stateParam == null) {
            throw new IOException("Azure AD B2C : missing state");
        }
        // A state that is not valid base64url throws an unchecked IllegalArgumentException.
        final AzureADB2C_State state = AzureADB2C_State.fromAuthorizeParam(stateParam);
        final String expectedState = AzureADB2C_CookieHelper.getCookie(request, AzureADB2C_CookieHelper.STATE_COOKIE);
        if (expectedState == null || !expectedState.equals(state.id())) {
            throw new IOException("Azure AD B2C : state mismatch");
        }

        final String code = request.getParameter("code");
        if (code == null) {
            throw new IOException("Azure AD B2C : missing authorization code");
        }

        final IAuthenticationResult result;
        try {
            // The redirect URI used to redeem the code must be the one sent with the authorization
            // request.
            final AuthorizationCodeParameters parameters = AuthorizationCodeParameters
                    .builder(code, new URI(redirectUriSignIn))
                    .scopes(scopes)
                    .build();
            result = application(authority).acquireToken(parameters).get();
        } catch (URISyntaxException | MalformedURLException ex) {
            throw new IOException("Azure AD B2C : invalid configuration", ex);
        } catch (ExecutionException ex) {
            // The cause of the ExecutionException is kept, as it carries the msal4j failure.
            throw new IOException("Azure AD B2C : could not redeem the authorization code", ex.getCause() != null ? ex.getCause() : ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Azure AD B2C : interrupted", ex);
        }

        final String expectedNonce = AzureADB2C_CookieHelper.getCookie(request, AzureADB2C_CookieHelper.NONCE_COOKIE);
        final String nonce = nonceOf(result);
        if (expectedNonce == null || !expectedNonce.equals(nonce)) {
            throw new IOException("Azure AD B2C : nonce mismatch");
        }

        // The helper is stored in the session as well; being Serializable lets it travel with the
        // session.
        AzureADB2C_SessionManagementHelper.setAuthResult(request, result);
        AzureADB2C_SessionManagementHelper.setAuthHelper(request.getSession(true), this);
        LOGGER.debug("[azure] authenticated : " + currentUri);
    }

    /**
     * Null when the ID token cannot be parsed or has no nonce, which fails the nonce check.
     */
    @Nullable
    private static String nonceOf(IAuthenticationResult result) {
        try {
            final Object nonce = JWTParser.parse(result.idToken()).getJWTClaimsSet().getClaim("nonce");
            return nonce != null ? nonce.toString() : null;
        } catch (java.text.ParseException ex) {
            return null;
        }
    }

    /**
     * Renews the (expired) tokens of the session without user interaction.
     */
    public void updateAuthDataUsingSilentFlow(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final IAuthenticationResult current = AzureADB2C_SessionManagementHelper.getAuthResult(request);
        try {
            final SilentParameters parameters = SilentParameters.builder(scopes, current.account()).build();
            final IAuthenticationResult result = application(authority).acquireTokenSilently(parameters).get();
            AzureADB2C_SessionManagementHelper.setAuthResult(request, result);
        } catch (MalformedURLException ex) {
            throw new IOException("Azure AD B2C : invalid configuration", ex);
        } catch (ExecutionException ex) {
            throw new IOException("Azure AD B2C : could not renew the tokens", ex.getCause() != null ? ex.getCause() : ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Azure AD B2C : interrupted", ex);
        }
    }

    /**
     * Forgets the authentication of the session.
     */
    public void signout(HttpSession session) {
        session.removeAttribute(AzureADB2C_SessionManagementHelper.AUTH_RESULT);
        AzureADB2C_SessionManagementHelper.clearAuthHelper(session);
        LOGGER.debug("[azure] signed out [" + session.getId() + "]");
    }
}
