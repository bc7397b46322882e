package rallemex.dorvefen.server.gvi.request.common.errors;

/**
 * A value of an MDX result cannot be converted to the type of its GVI column.
 */
public class GviClassCastException extends GviException {
    private static final long serialVersionUID = 2380566437124437851L;

    public GviClassCastException(String message) {
        super(new GviError(GviErrorCode.INTERNAL_ERROR, message));
    }
}
