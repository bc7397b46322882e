package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import org.jetbrains.annotations.Nullable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The Azure AD B2C authentication result and helper of a user are kept in the HTTP session.
 */
public final class AzureADB2C_SessionManagementHelper {

    public static final String AUTH_RESULT = "ic3.aadb2c.authResult";
    public static final String AUTH_HELPER = "ic3.aadb2c.authHelper";

    private AzureADB2C_SessionManagementHelper() {
    }

    /**
     * Only checks that a result is present; its token expiry is not looked at.
     */
    public static boolean isAuthenticated(HttpServletRequest request) {
        return getAuthResultEx(request) != null;
    }

    /**
     * The result of an authenticated request (see isAuthenticated).
     */
    public static IAuthenticationResult getAuthResult(HttpServletRequest request) {
        final IAuthenticationResult result = getAuthResultEx(request);
        if (result == null) {
            throw new IllegalStateException("[azure] missing authentication result");
        }
        return result;
    }

    /**
     * Uses getSession(false) so that checking never creates a session. A missing or foreign
     * attribute gives null.
     */
    @Nullable
    public static IAuthenticationResult getAuthResultEx(HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        final Object result = session.getAttribute(AUTH_RESULT);
        return result instanceof IAuthenticationResult ? (IAuthenticationResult) result : null;
    }

    /**
     * Creates the session when there is none.
     */
    public static void setAuthResult(HttpServletRequest request, IAuthenticationResult result) {
        request.getSession(true).setAttribute(AUTH_RESULT, result);
    }

    public static void clearAuthResult(HttpServletRequest request) {
        final HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(AUTH_RESULT);
        }
    }

    @Nullable
    public static AzureADB2C_AuthHelper getAuthHelper(HttpSession session) {
        final Object helper = session.getAttribute(AUTH_HELPER);
        return helper instanceof AzureADB2C_AuthHelper ? (AzureADB2C_AuthHelper) helper : null;
    }

    public static void setAuthHelper(HttpSession session, AzureADB2C_AuthHelper helper) {
        session.setAttribute(AUTH_HELPER, helper);
    }

    public static void clearAuthHelper(HttpSession session) {
        session.removeAttribute(AUTH_HELPER);
    }
}
