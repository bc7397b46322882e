package rallemex.dorvefen.authorizationx.permissions.hierarchy;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import java.util.Collections;

/**
 * Every level of the hierarchy is authorized and visible.
 */
public class OlapRoleHierarchyAllPermissions extends OlapRoleHierarchyPermissions {

    private final OlapHierarchy hierarchy;

    public OlapRoleHierarchyAllPermissions(OlapHierarchy hierarchy) {
        // The empty set is never read, because both checks are overridden below.
        super(Collections.emptySet());
        this.hierarchy = hierarchy;
    }

    /**
     * This is not part of the hierarchy permission interface. It is only reachable through this
     * type.
     */
    public OlapHierarchy getHierarchy() {
        return hierarchy;
    }

    @Override
    public boolean isLevelAuthorized(OlapLevel level) {
        // This holds for any level, even one from another hierarchy.
        return true;
    }

    @Override
    public boolean isLevelInvisible(OlapLevel level) {
        return false;
    }
}
