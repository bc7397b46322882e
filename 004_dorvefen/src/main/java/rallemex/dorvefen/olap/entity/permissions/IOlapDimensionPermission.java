package rallemex.dorvefen.olap.entity.permissions;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

/**
 * The permissions of a role on a dimension.
 */
public interface IOlapDimensionPermission {
  OlapDimension getDimension();

  boolean isHierarchyAuthorized(OlapHierarchy hierarchy);

  /**
   * Asked apart from isHierarchyAuthorized.
   */
  boolean isHierarchyInvisible(OlapHierarchy hierarchy);

  IOlapHierarchyPermission getHierarchyPermission(OlapHierarchy hierarchy);
}
