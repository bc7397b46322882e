package rallemex.dorvefen.authorization.permissions.common;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;

/**
 * The current role has no access to a feature of an application (e.g. "app.reportDashboard.editor").
 */
public class OlapRoleAuthorizationApplicationFeatureException extends OlapRoleAuthorizationException {
    private static final long serialVersionUID = -1853297312069425539L;

    public OlapRoleAuthorizationApplicationFeatureException(final String applicationName, final String featureName) {
        // The error parameters are the application name first, then the feature name.
        super(OlapRoleDefinitionErrorCode.APPLICATION_FEATURE_NOT_AUTHORIZED, applicationName, featureName);
    }
}
