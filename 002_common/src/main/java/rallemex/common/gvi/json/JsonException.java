package rallemex.common.gvi.json;

/**
 * Base of the JSON errors (scanning, parsing, inconsistent usage of the values).
 */
public class JsonException extends RuntimeException {

    /**
     * Unchecked, so JSON errors need no throws clauses.
     */
    private static final long serialVersionUID = -3118095562532212036L;

    public JsonException(final String message) {
        super(message);
    }

    /**
     * The message becomes the toString of the cause.
     */
    public JsonException(final Throwable cause) {
        super(cause);
    }

    public JsonException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
