package rallemex.dorvefen.server.gvi.request.common.errors;

/**
 * The schema of a GVI request is not loaded (or not visible to the user).
 */
public class GviSchemaNotFoundException extends GviException {
    private static final long serialVersionUID = 1920863010946355218L;

    public GviSchemaNotFoundException(String schemaName) {
        super(new GviError(GviErrorCode.MISSING_SCHEMA, schemaName));
    }
}
