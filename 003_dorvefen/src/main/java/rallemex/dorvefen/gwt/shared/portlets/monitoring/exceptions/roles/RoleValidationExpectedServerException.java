package rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.roles;

import rallemex.dorvefen.gwt.base.shared.model.validation.GwtValidationResult;

/**
 * The role definitions are not valid: the validation errors.
 */
public class RoleValidationExpectedServerException extends RoleExpectedServerException {
    private static final long serialVersionUID = 145822288L;

    protected RoleValidationExpectedServerException() {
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
    public RoleValidationExpectedServerException(Throwable cause, GwtValidationResult validationResult, String errorCode, String message) {
        super(cause, errorCode, message);
        this.validationResult = validationResult;
    }

    public GwtValidationResult getValidationResult() {
        return validationResult;
    }
}
