package rallemex.dorvefen.ux.common.query;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;

import java.io.Serializable;

/**
 * A failure the user is expected to see (e.g. unknown entity); reported as a plain error reply.
 */
public class UxQueryExpectedException extends RuntimeException {

    private final CdError<?, ?> error;

    /**
     * Parameters go into the error; only the code value becomes the exception message.
     */
    public UxQueryExpectedException(CdErrorCode code, Serializable... params) {
        this(CdError.create(code, params));
    }

    public UxQueryExpectedException(CdError<?, ?> error) {
        // The message is the code value, so a log or stack trace names the error without rendering
        // its parameters.
        super(error.getCode().getValue());
        this.error = error;
    }

    public CdError<?, ?> getError() {
        return error;
    }
}
