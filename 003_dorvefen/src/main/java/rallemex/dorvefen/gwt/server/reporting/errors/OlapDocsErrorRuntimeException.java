package rallemex.dorvefen.gwt.server.reporting.errors;

import org.jetbrains.annotations.Nullable;

/**
 * Unchecked docs repository error (e.g. setup of the repository).
 */
public class OlapDocsErrorRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 6021563712813906284L;

    @Nullable
    private final OlapDocsError error;

    public OlapDocsErrorRuntimeException(String message, Throwable cause) {
        super(message, cause);
        this.error = null;
    }

    public OlapDocsErrorRuntimeException(String message) {
        super(message);
        this.error = null;
    }

    /**
     * The error must not be null: its code value becomes the exception message, and getError()
     * then returns it.
     */
    public OlapDocsErrorRuntimeException(Throwable cause, OlapDocsError error) {
        super(error.getCode().getValue(), cause);
        this.error = error;
    }

    /**
     * Null when the exception was built from a plain message only.
     */
    @Nullable
    public OlapDocsError getError() {
        return error;
    }
}
