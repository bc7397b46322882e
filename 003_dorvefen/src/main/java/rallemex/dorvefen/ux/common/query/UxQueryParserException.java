package rallemex.dorvefen.ux.common.query;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.ICdException;

import java.io.Serializable;

/**
 * A UX request whose parameters cannot be turned into a query.
 */
public class UxQueryParserException extends Exception implements ICdException {

    private final CdError<?, ?> error;

    public UxQueryParserException(CdErrorCode code, Serializable... params) {
        // No cause: the failure comes from the parameters themselves, not from a lower-level
        // exception.
        this(null, code, params);
    }

    public UxQueryParserException(Throwable cause, CdErrorCode code, Serializable... params) {
        // Checked, unlike UxQueryExpectedException, so callers of parseQuery must handle it; the
        // parameters live only in the error.
        super(code.getValue(), cause);
        this.error = CdError.create(code, params);
    }

    @Override
    public CdError<?, ?> getError() {
        return error;
    }
}
