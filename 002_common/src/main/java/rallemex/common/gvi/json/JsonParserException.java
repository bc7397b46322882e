package rallemex.common.gvi.json;

/**
 * JSON syntax error.
 */
public class JsonParserException extends JsonException {

    /**
     * A fixed serial version keeps serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = -8311806212330367306L;

    public JsonParserException(final String message) {
        super(message);
    }

    public JsonParserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
