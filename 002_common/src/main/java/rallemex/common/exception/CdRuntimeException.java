package rallemex.common.exception;

import rallemex.common.babylon.CdLoggingBabylonService;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Unchecked twin of CdException, with the same constructors and the same error handling.
 */
public class CdRuntimeException extends RuntimeException implements ICdException {
    private static final long serialVersionUID = 177811753L;

    private final CdError error;

    public CdRuntimeException(final String message) {
        this(null, message);
    }

    public CdRuntimeException(@Nullable final Throwable cause, final String message) {
        super(message, cause);
        // A plain message is wrapped as GENERAL_ERROR with the message as its only parameter.
        this.error = CdError.create(CdCommonErrorCode.GENERAL_ERROR, message);
    }

    public CdRuntimeException(final Throwable cause) {
        // String.valueOf turns a null cause message into the text "null".
        this(cause, String.valueOf(cause.getMessage()));
    }

    public CdRuntimeException(final CdError error) {
        this(null, error);
    }

    public CdRuntimeException(@Nullable final Throwable cause, final CdError error) {
        // The Throwable message is rendered once, here, with the logging babylon; getError keeps
        // the code.
        super(error.asFullMessage(CdLoggingBabylonService.INSTANCE), cause);
        this.error = error;
    }

    public CdRuntimeException(final CdErrorCode code, final Serializable... params) {
        this(null, code, params);
    }

    public CdRuntimeException(@Nullable final Throwable cause, final CdErrorCode code, final Serializable... params) {
        this(cause, CdError.create(code, params));
    }

    @Override
    public CdError getError() {
        return error;
    }
}
