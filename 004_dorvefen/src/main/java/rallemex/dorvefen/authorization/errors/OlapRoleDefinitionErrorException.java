/*
 * Wraps one OlapRoleDefinitionError in an OlapContextualErrorException, either given ready-made or
 * built from a code and Serializable parameters. The overridden getters narrow the base return
 * types back to this package's error and code classes.
 */
package rallemex.dorvefen.authorization.errors;

import rallemex.dorvefen.contextual.OlapContextualErrorException;

import java.io.Serializable;

/**
 * Defines an authorized applications roles definitions error exception.<br>
 * <br>
 */
public class OlapRoleDefinitionErrorException extends OlapContextualErrorException {
    private static final long serialVersionUID = 6693186255647340669L;

    public OlapRoleDefinitionErrorException(final OlapRoleDefinitionError error) {
        super(null, error);
    }

    public OlapRoleDefinitionErrorException(final OlapRoleDefinitionErrorCode code, final Serializable... params) {
        // Builds the error through asError and then runs the single-error constructor, so both
        // paths end in the same super call.
        this(asError(code, params));
    }

    private static OlapRoleDefinitionError asError(final OlapRoleDefinitionErrorCode code, final Serializable... params) {
        return new OlapRoleDefinitionError(code, params);
    }

    @Override
    public OlapRoleDefinitionErrorCode getErrorCode() {
        // The cast succeeds only when the stored error's code is an OlapRoleDefinitionErrorCode;
        // any other code type throws ClassCastException here.
        return (OlapRoleDefinitionErrorCode)(getError().getCode());
    }

    @Override
    public OlapRoleDefinitionError getError() {
        return (OlapRoleDefinitionError)(super.getError());
    }
}
