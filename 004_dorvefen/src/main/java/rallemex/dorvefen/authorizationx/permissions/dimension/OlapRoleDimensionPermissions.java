package rallemex.dorvefen.authorizationx.permissions.dimension;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The authorized hierarchies of a dimension (with their levels permissions, every level when not
 * given) and among them the invisible ones.
 */
public class OlapRoleDimensionPermissions implements IOlapDimensionPermission {

    /**
     * This class only keeps the dimension and reports it back; it does not check hierarchies
     * against it.
     */
    private final OlapDimension dimension;

    /**
     * The map is stored as given, not copied. A hierarchy that is a key is authorized even when
     * its value is null.
     */
    private final Map<OlapHierarchy, IOlapHierarchyPermission> authorizedHierarchies;

    /**
     * This set is not checked against the authorized map, so a hierarchy may be listed here
     * without being authorized.
     */
    private final Set<OlapHierarchy> invisibleHierarchies;

    public OlapRoleDimensionPermissions(OlapDimension dimension, Map<OlapHierarchy, IOlapHierarchyPermission> authorizedHierarchies,
                                        Set<OlapHierarchy> invisibleHierarchies) {
        this.dimension = dimension;
        this.authorizedHierarchies = authorizedHierarchies;
        this.invisibleHierarchies = invisibleHierarchies;
    }

    public OlapRoleDimensionPermissions(OlapDimension dimension, Map<OlapHierarchy, IOlapHierarchyPermission> authorizedHierarchies) {
        // When no invisible set is given, every authorized hierarchy is visible.
        this(dimension, authorizedHierarchies, Collections.emptySet());
    }

    @Override
    public OlapDimension getDimension() {
        return dimension;
    }

    @Override
    public boolean isHierarchyAuthorized(OlapHierarchy hierarchy) {
        // This uses containsKey rather than get, so a key mapped to null still counts as
        // authorized.
        return authorizedHierarchies.containsKey(hierarchy);
    }

    @Override
    public boolean isHierarchyInvisible(OlapHierarchy hierarchy) {
        return invisibleHierarchies.contains(hierarchy);
    }

    @Override
    public IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy) {
        final IOlapHierarchyPermission permission = authorizedHierarchies.get(hierarchy);
        // A hierarchy with no entry, or a null one, gets every level permission. This includes a
        // hierarchy that is not authorized, so callers must check isHierarchyAuthorized first.
        return permission != null ? permission : hierarchy.getAllPermissions();
    }
}
