package rallemex.dorvefen.server.gvi.request.common.errors;

import rallemex.common.exception.CdException;

/**
 * A GVI request error (reported to the client as its GVI error).
 */
public class GviException extends CdException {
    private static final long serialVersionUID = -2131780154398327301L;

    private final GviError gviError;

    public GviException(GviError error) {
        super(error);
        this.gviError = error;
    }

    @Override
    public GviError getError() {
        return gviError;
    }
}
