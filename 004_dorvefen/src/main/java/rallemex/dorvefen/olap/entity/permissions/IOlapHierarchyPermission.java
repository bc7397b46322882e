package rallemex.dorvefen.olap.entity.permissions;

import rallemex.dorvefen.olap.entity.level.OlapLevel;

/**
 * The permissions of a role on a hierarchy.
 */
public interface IOlapHierarchyPermission {
  boolean isLevelAuthorized(OlapLevel level);

  /**
   * Asked apart from isLevelAuthorized.
   */
  boolean isLevelInvisible(OlapLevel level);
}
