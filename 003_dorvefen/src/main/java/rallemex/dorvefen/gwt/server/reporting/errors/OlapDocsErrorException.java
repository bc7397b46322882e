package rallemex.dorvefen.gwt.server.reporting.errors;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A docs repository error reported to the user (with its error code).
 */
public class OlapDocsErrorException extends CdException {
    private static final long serialVersionUID = -5806264233917733207L;

    /**
     * An unexpected error of the underlying repository.
     */
    public OlapDocsErrorException(Throwable cause) {
        // The cause must not be null, since its message is read here; that message is the only
        // parameter of the generic unexpected-repository-error code.
        super(cause, new OlapDocsError(OlapDocsErrorCode.UNEXPECTED_REPOSITORY_ERROR, cause.getMessage()));
    }

    public OlapDocsErrorException(OlapDocsError error) {
        super(error);
    }

    public OlapDocsErrorException(CdErrorCode code, Serializable... params) {
        super(new OlapDocsError(code, params));
    }

    public OlapDocsErrorException(@Nullable Throwable cause, CdErrorCode code, Serializable... params) {
        // The cause may be null; the error code and its parameters still make up the reported
        // error.
        super(cause, new OlapDocsError(code, params));
    }
}
