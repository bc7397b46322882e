package rallemex.dorvefen.authorization.permissions.common;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;

/**
 * The current role has no access to an application (e.g. "app.server.backup").
 */
public class OlapRoleAuthorizationApplicationException extends OlapRoleAuthorizationException {
    private static final long serialVersionUID = 3514434604441929151L;

    public OlapRoleAuthorizationApplicationException(final String applicationName) {
        // The application name is the only error parameter.
        super(OlapRoleDefinitionErrorCode.APPLICATION_NOT_AUTHORIZED, applicationName);
    }
}
