package rallemex.dorvefen.authorization.permissions.common;

import rallemex.common.exception.CdException;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;

import java.io.Serializable;

/**
 * The current role is not allowed to do what was requested.
 */
public class OlapRoleAuthorizationException extends CdException {
    private static final long serialVersionUID = -3384829462516938155L;

    public OlapRoleAuthorizationException(final OlapRoleDefinitionErrorCode code, final Serializable... params) {
        // Every instance carries an OlapRoleDefinitionError built from the code and its
        // parameters.
        super(null, new OlapRoleDefinitionError(code, params));
    }

    @Override
    public OlapRoleDefinitionError getError() {
        // The constructor always passes an OlapRoleDefinitionError, and this cast relies on that.
        return (OlapRoleDefinitionError) super.getError();
    }
}
