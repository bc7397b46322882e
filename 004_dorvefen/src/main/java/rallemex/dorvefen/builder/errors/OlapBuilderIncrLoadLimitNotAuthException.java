package rallemex.dorvefen.builder.errors;

/**
 * Raised when an incremental load goes beyond what the licence allows.
 */
public class OlapBuilderIncrLoadLimitNotAuthException extends RuntimeException {
    private static final long serialVersionUID = -1741806433251906578L;

    public OlapBuilderIncrLoadLimitNotAuthException() {
        // Fixed message: the exception carries no detail about the limit.
        super("incremental load limit is not authorized");
    }
}
