package rallemex.dorvefen.server.authentication.azureadb2c.microsoft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body of an HTTP response (the error body for an error status).
 */
public final class AzureADB2C_HttpClientHelper {

    private AzureADB2C_HttpClientHelper() {
    }

    /**
     * Returns "" when there is no body to read. The body is decoded as UTF-8 whatever the response
     * Content-Type says.
     */
    public static String getResponseStringFromConn(HttpURLConnection conn) throws IOException {
        final int code = conn.getResponseCode();
        // For an error status HttpURLConnection.getInputStream throws, so the error stream is read
        // instead; it may be null.
        final InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream body = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
