package rallemex.common.exception;

import rallemex.common.babylon.CdLoggingBabylonService;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class CdException extends Exception implements ICdException {
    private static final long serialVersionUID = 164305911L;

    private final CdError error;

    public CdException(final String message) {
        this(null, message);
    }

    public CdException(@Nullable final Throwable cause, final String message) {
        super(message, cause);
        // A plain message is wrapped as GENERAL_ERROR with the message as its only parameter.
        this.error = CdError.create(CdCommonErrorCode.GENERAL_ERROR, message);
    }

    public CdException(final Throwable cause) {
        // String.valueOf turns a null cause message into the text "null".
        this(cause, String.valueOf(cause.getMessage()));
    }

    public CdException(final CdError error) {
        this(null, error);
    }

    public CdException(@Nullable final Throwable cause, final CdError error) {
        // The Throwable message is rendered once, here, with the logging babylon; getError keeps
        // the code for other renderings.
        super(error.asFullMessage(CdLoggingBabylonService.INSTANCE), cause);
        this.error = error;
    }

    public CdException(final CdErrorCode code, final Serializable... params) {
        this(null, code, params);
    }

    public CdException(@Nullable final Throwable cause, final CdErrorCode code, final Serializable... params) {
        this(cause, CdError.create(code, params));
    }

    @Override
    public CdError getError() {
        return error;
    }
}
