package rallemex.dorvefen.server.error;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;

import java.io.Serializable;

/**
 * An error of the server reported to the user (validation, ...).
 */
public class DorveFenServerExpectedError extends CdError<CdErrorLocation, DorveFenServerExpectedErrorCode> {
    private static final long serialVersionUID = -1289465100413027615L;

    /**
     * The params must be Serializable, since they are kept in the error itself.
     */
    public DorveFenServerExpectedError(DorveFenServerExpectedErrorCode code, Serializable... params) {
        super(code, params);
    }
}
