package rallemex.dorvefen.authorizationx.permissions.dimension;

import rallemex.dorvefen.authorizationx.permissions.hierarchy.OlapRoleHierarchyAllPermissions;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;

/**
 * Every hierarchy (and level) of the dimension is authorized and visible.
 */
public class OlapRoleDimensionAllPermissions implements IOlapDimensionPermission {

    private final OlapDimension dimension;

    public OlapRoleDimensionAllPermissions(OlapDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public OlapDimension getDimension() {
        return dimension;
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        return true;
    }

    @Override
    public boolean isHierarchyInvisible(OlapHierarchy hierarchy) {
        return false;
    }

    @Override
    public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
        return OlapRoleHierarchyAllPermissions.INSTANCE;
    }
}
