package rallemex.common.exception.programming;

import org.jetbrains.annotations.Nullable;

/**
 * A bug: a state the code should never reach.
 */
public class CdProgrammingException extends RuntimeException {
    /**
     * Unchecked, and not a CdRuntimeException: it carries no CdError or error code.
     */
    private static final long serialVersionUID = 6421890716043417329L;

    public CdProgrammingException() {
        super("programming error");
    }

    public CdProgrammingException(final String message) {
        super(message);
    }

    /**
     * The cause may be null.
     */
    public CdProgrammingException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
