package rallemex.dorvefen.gwt.server.reporting.errors;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;

import java.io.Serializable;

/**
 * An error of the docs repository (reports, dashboards, discussions).
 */
public class OlapDocsError extends CdError<CdErrorLocation, CdErrorCode> {
    private static final long serialVersionUID = 3012437658220398741L;

    /**
     * Code and params go to CdError as is; params must be Serializable so that the error can be
     * serialized along with them.
     */
    public OlapDocsError(CdErrorCode code, Serializable... params) {
        super(code, params);
    }
}
