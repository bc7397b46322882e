package rallemex.dorvefen.server.gvi.request.common.errors;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;

import java.io.Serializable;

/**
 * An error reported to the client of a GVI request.
 */
public class GviError extends CdError<CdErrorLocation, CdErrorCode> {
    private static final long serialVersionUID = 5471090617331346542L;

    public GviError(CdErrorCode code, Serializable... params) {
        super(code, params);
    }
}
