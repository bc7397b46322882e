package rallemex.dorvefen.server.gvi.request.common.errors;

/**
 * The MDX statement of a GVI request is not of the expected type (e.g. not a SELECT).
 */
public class GviUnexpectedMdxQueryException extends GviException {
    private static final long serialVersionUID = 6993012262744437004L;

    public GviUnexpectedMdxQueryException() {
        super(new GviError(GviErrorCode.MDX_TYPE_UNEXPECTED));
    }
}
