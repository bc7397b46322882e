package rallemex.dorvefen.builder.errors;

/**
 * Raised when an incremental load is requested while incremental loading is not licensed.
 */
public class OlapBuilderIncrLoadNotAuthException extends RuntimeException {
    private static final long serialVersionUID = 5230957011617330436L;

    public OlapBuilderIncrLoadNotAuthException() {
        // Fixed message and no cause: callers tell both licence cases apart by type.
        super("incremental load is not authorized");
    }
}
