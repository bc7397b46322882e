package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import java.net.URL;
import java.util.Locale;

/**
 * Tells Azure AD B2C authorities (b2clogin.com hosts, /tfp/ paths or B2C_1 policies) from plain
 * Azure AD ones: msal4j builds them differently.
 */
public final class AzureADB2C_AuthorityHelper {

    private AzureADB2C_AuthorityHelper() {
    }

    public static boolean detectB2CAuthorityType(URL authority) {
        // A missing host or path matches as "".
        final String host = authority.getHost() != null ? authority.getHost().toLowerCase(Locale.ROOT) : "";
        final String path = authority.getPath() != null ? authority.getPath().toLowerCase(Locale.ROOT) : "";
        return host.endsWith(".b2clogin.com")
                || path.startsWith("/tfp/")
                || path.contains("/b2c_1_")
                || path.contains("/b2c_1a_");
    }
}
