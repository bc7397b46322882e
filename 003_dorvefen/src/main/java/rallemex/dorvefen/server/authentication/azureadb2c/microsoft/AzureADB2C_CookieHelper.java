package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.server.authentication.azureadb2c.AzureADB2C;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state and nonce of a pending authorization request are kept in (HTTP only) cookies until
 * the redirect back from Azure AD B2C.
 */
public final class AzureADB2C_CookieHelper {

    private static final Logger LOGGER = AzureADB2C.LOGGER_REQUEST;

    public static final String STATE_COOKIE = "ic3.aadb2c.state";
    public static final String NONCE_COOKIE = "ic3.aadb2c.nonce";

    private AzureADB2C_CookieHelper() {
    }

    /**
     * Logs cookie names only, and only at debug level.
     */
    public static void logCookies(HttpServletRequest request) {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            LOGGER.debug("[azure] cookies : none");
            return;
        }
        for (Cookie cookie : cookies) {
            // values are not logged (state, nonce, session ids)
            LOGGER.debug("[azure] cookie : " + cookie.getName());
        }
    }

    /**
     * The first cookie of that name wins; null without cookies or without a match.
     */
    @Nullable
    public static String getCookie(HttpServletRequest request, String name) {
        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * A max age of -1 keeps the cookies for the browser session only.
     */
    public static void setStateNonceCookies(HttpServletRequest request, HttpServletResponse response, String state, String nonce) {
        response.addCookie(cookie(request, STATE_COOKIE, state, -1));
        response.addCookie(cookie(request, NONCE_COOKIE, nonce, -1));
    }

    /**
     * A max age of 0 with the same name and path replaces, and so deletes, the cookies set above.
     */
    public static void clearStateNonceCookies(HttpServletResponse response) {
        response.addCookie(cookie(null, STATE_COOKIE, "", 0));
        response.addCookie(cookie(null, NONCE_COOKIE, "", 0));
    }

    private static Cookie cookie(@Nullable HttpServletRequest request, String name, String value, int maxAge) {
        final Cookie cookie = new Cookie(name, value);
        cookie.setHttpOnly(true);
        // Path "/" sends the cookies to the redirect URI whatever its path.
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        // Marked Secure only for HTTPS requests, so plain HTTP setups still get the cookies back.
        if (request != null && request.isSecure()) {
            cookie.setSecure(true);
        }
        return cookie;
    }
}
