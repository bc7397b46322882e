package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * The 'state' of an authorization request: a random id (checked against the state cookie on the
 * redirect back) and the URL the user asked for (where to go once signed in). Encoded as
 * base64url("id|url").
 */
public final class AzureADB2C_State {

    private final String id;

    @Nullable
    private final String requestedURL;

    private AzureADB2C_State(String id, @Nullable String requestedURL) {
        this.id = id;
        this.requestedURL = requestedURL;
    }

    /**
     * The random UUID id never contains '|', so the first '|' always ends it.
     */
    public static AzureADB2C_State create(@Nullable String requestedURL) {
        return new AzureADB2C_State(UUID.randomUUID().toString(), requestedURL);
    }

    /**
     * @throws IllegalArgumentException on a malformed state
     */
    public static AzureADB2C_State fromAuthorizeParam(String param) {
        final String decoded = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        final int sep = decoded.indexOf('|');
        if (sep < 0) {
            return new AzureADB2C_State(decoded, null);
        }
        final String url = decoded.substring(sep + 1);
        return new AzureADB2C_State(decoded.substring(0, sep), url.isEmpty() ? null : url);
    }

    public String toAuthorizeParam() {
        final String value = id + "|" + (requestedURL != null ? requestedURL : "");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public String id() {
        return id;
    }

    @Nullable
    public String requestedURL() {
        return requestedURL;
    }

    @Override
    public String toString() {
        return id + " -> " + requestedURL;
    }
}
