package rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.users;

import rallemex.dorvefen.gwt.base.shared.comm.GwtExpectedServerException;
import org.jetbrains.annotations.Nullable;

/**
 * An expected error of the management of the users (with its error code).
 */
public class UserExpectedServerException extends GwtExpectedServerException {
    private static final long serialVersionUID = 280101287L;

    protected UserExpectedServerException() {
        //serialization purpose
    }

    /**
     * Non-final so GWT serialization can set it.
     */
    private String errorCode;

    public UserExpectedServerException(@Nullable Throwable cause, String errorCode, String message) {
        super(message);
        // A throwable accepts initCause at most once, so it is called only when a cause is given.
        if (cause != null) {
            initCause(cause);
        }
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
