package rallemex.dorvefen.authorizationx.permissions.hierarchy;

import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;

import java.util.Collections;
import java.util.Set;

/**
 * The authorized levels of a hierarchy, and among them the invisible ones.
 */
public class OlapRoleHierarchyPermissions implements IOlapHierarchyPermission {

    /**
     * Both sets are stored as given, not copied.
     */
    private final Set<OlapLevel> authorizedLevels;

    /**
     * This set is not checked against the authorized levels, so a level may be listed here without
     * being authorized.
     */
    private final Set<OlapLevel> invisibleLevels;

    public OlapRoleHierarchyPermissions(Set<OlapLevel> authorizedLevels, Set<OlapLevel> invisibleLevels) {
        this.authorizedLevels = authorizedLevels;
        this.invisibleLevels = invisibleLevels;
    }

    public OlapRoleHierarchyPermissions(Set<OlapLevel> authorizedLevels) {
        // With no invisible set, every authorized level is visible.
        this(authorizedLevels, Collections.emptySet());
    }

    @Override
    public boolean isLevelAuthorized(OlapLevel level) {
        return authorizedLevels.contains(level);
    }

    @Override
    public boolean isLevelInvisible(OlapLevel level) {
        // Invisibility is answered on its own, whatever isLevelAuthorized says for the same level.
        return invisibleLevels.contains(level);
    }
}
