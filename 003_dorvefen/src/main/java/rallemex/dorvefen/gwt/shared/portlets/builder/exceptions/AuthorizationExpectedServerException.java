package rallemex.dorvefen.gwt.shared.portlets.builder.exceptions;

import rallemex.dorvefen.gwt.base.shared.comm.GwtExpectedServerException;
import org.jetbrains.annotations.Nullable;

/**
 * An expected error on an operation, its error code and its localized message.
 */
public class AuthorizationExpectedServerException extends GwtExpectedServerException {
    private static final long serialVersionUID = 1851111924L;

    /**
     * After this constructor errorCode is null until serialization fills it.
     */
    protected AuthorizationExpectedServerException() {
        //serialization purpose
    }

    /**
     * Not final, so that deserialization can set it after the no-argument constructor.
     */
    private String errorCode;

    public AuthorizationExpectedServerException(@Nullable Throwable cause, String errorCode, String message) {
        super(message);
        // The cause is set only when one is given. initCause may be called only once on a
        // throwable.
        if (cause != null) {
            initCause(cause);
        }
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
