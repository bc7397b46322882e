package rallemex.dorvefen.server.gvi.request.common.errors;

/**
 * The MDX result of a GVI request has an axis count the response format does not support.
 */
public class GviUnexpectedMdxAxisCountException extends GviException {
    private static final long serialVersionUID = -4760131905441718395L;

    public GviUnexpectedMdxAxisCountException(int axisCount) {
        super(new GviError(GviErrorCode.MDX_AXIS_COUNT, axisCount));
    }
}
