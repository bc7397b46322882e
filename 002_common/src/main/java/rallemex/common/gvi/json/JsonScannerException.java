/*
 * Error raised by JsonScanner for bad input, built from a message, from an IOException met while
 * reading, or from a message and a cause.
 */
package rallemex.common.gvi.json;

import java.io.IOException;

public class JsonScannerException extends JsonException {

    private static final long serialVersionUID = 4522727685195217476L;

    public JsonScannerException(final String message) {
        super(message);
    }

    public JsonScannerException(final IOException cause) {
        super(cause);
    }

    public JsonScannerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
