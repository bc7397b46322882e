package rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.users;

import rallemex.dorvefen.gwt.base.shared.model.validation.GwtValidationResult;

/**
 * The user definitions are not valid: the validation errors.
 */
public class UserValidationExpectedServerException extends UserExpectedServerException {
    private static final long serialVersionUID = 1005224674L;

    protected UserValidationExpectedServerException() {
        //serialization purpose
    }

    /**
     * Non-final so GWT serialization can restore it.
     */
    private GwtValidationResult validationResult;

    /**
     * cause may be null, which the parent constructor accepts; errorCode and message pass through
     * as given.
     */
    public UserValidationExpectedServerException(Throwable cause, GwtValidationResult validationResult, String errorCode, String message) {
        super(cause, errorCode, message);
        this.validationResult = validationResult;
    }

    public GwtValidationResult getValidationResult() {
        return validationResult;
    }
}
