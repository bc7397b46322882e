package rallemex.dorvefen.authorization.permissions.common;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;

/**
 * Unchecked form of a not authorized error, for places that cannot declare OlapRoleAuthorizationException.
 */
public class OlapRoleAuthorizationRuntimeException extends CdRuntimeException {
    private static final long serialVersionUID = 7906003580442516311L;

    public OlapRoleAuthorizationRuntimeException(final String message) {
        // Every instance carries the QUERY_NOT_AUTHORIZED code, whatever the message; only the
        // text differs.
        super(null, new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.QUERY_NOT_AUTHORIZED, message));
    }
}
