package rallemex.dorvefen.authorization.permissions.applications;

import java.util.Collections;
import java.util.List;

/**
 * The features of an application a role has (fully qualified names, e.g. "app.monitoring.users").
 */
public class OlapRoleApplicationFeaturePermissions {

    private final String appName;

    private final List<String> authorizedFeatureNames;

    public OlapRoleApplicationFeaturePermissions(String appName, List<String> authorizedFeatureNames) {
        this.appName = appName;
        // This is a read-only view, not a copy, so later changes to the passed list still show
        // through it.
        this.authorizedFeatureNames = Collections.unmodifiableList(authorizedFeatureNames);
    }

    public String getAppName() {
        return appName;
    }

    public List<String> getAuthorizedFeatureNames() {
        return authorizedFeatureNames;
    }

    @Override
    public String toString() {
        return appName + " " + authorizedFeatureNames;
    }
}
