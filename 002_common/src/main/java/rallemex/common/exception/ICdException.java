package rallemex.common.exception;

/**
 * Common view of CdException and CdRuntimeException.
 */
public interface ICdException {

    CdError getError();

    String getMessage();

    default CdErrorCode getErrorCode() {
        return getError().getCode();
    }

    default boolean isCausedBy(final CdErrorCode code) {
        // False when the error code is null; code itself must not be null.
        return code.equals(getErrorCode());
    }

    default Throwable asThrowable() {
        // A plain cast: an implementation that is not a Throwable fails here.
        return (Throwable) this;
    }
}
