package rallemex.dorvefen.authorizationx.permissions.hierarchy;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;

/**
 * Every level of the hierarchy is authorized and visible.
 */
public class OlapRoleHierarchyAllPermissions implements IOlapHierarchyPermission {

    public static final OlapRoleHierarchyAllPermissions INSTANCE = new OlapRoleHierarchyAllPermissions();

    @Override
    public boolean isLevelAuthorized(OlapLevel level) {
        return true;
    }

    @Override
    public boolean isLevelInvisible(OlapLevel level) {
        return false;
    }
}
