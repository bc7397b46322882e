package rallemex.dorvefen.authorizationx.permissions.dimension;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;

import java.util.Collections;

/**
 * Every hierarchy (and level) of the dimension is authorized and visible.
 */
public class OlapRoleDimensionAllPermissions extends OlapRoleDimensionPermissions {

    /**
     * The map given to the parent is never read: every override below answers without it.
     */
    public OlapRoleDimensionAllPermissions(OlapDimension dimension) {
        super(dimension, Collections.emptyMap());
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        // Any hierarchy is authorized, even one from another dimension, because the argument is
        // not checked.
        return true;
    }

    @Override
    public boolean isHierarchyInvisible(OlapHierarchy hierarchy) {
        return false;
    }

    @Override
    public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
        // Comes straight from the hierarchy, so no role restriction applies at the level side
        // either.
        return hierarchy.getAllPermissions();
    }
}
