package rallemex.common.exception;

import java.io.Serializable;

/**
 * An error with a common code, created without a location; setLocation can add one later.
 */
public class CdCommonError extends CdError<CdErrorLocation, CdCommonErrorCode> {
    private static final long serialVersionUID = 1218645400578402219L;

    public CdCommonError(final CdCommonErrorCode code, final Serializable... params) {
        super(code, params);
    }
}
