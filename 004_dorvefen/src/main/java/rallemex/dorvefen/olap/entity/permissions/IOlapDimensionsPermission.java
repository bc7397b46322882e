package rallemex.dorvefen.olap.entity.permissions;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.component.naming.OlapRequestNamesContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a role on the dimensions of a cube (or schema).
 */
public interface IOlapDimensionsPermission {
  /**
   * Whether the role can reach the dimension at all; finer rules come from
   * getDimensionPermissions.
   */
  boolean isDimensionAuthorized(OlapDimension dimension);

  /**
   * Rules for one dimension, down to its hierarchies.
   */
  IOlapDimensionPermission getDimensionPermissions(OlapDimension dimension);

  /**
   * The filter of the members the role can access; null when every member is accessible.
   */
  @Nullable
  OlapMemberFilter getMemberFilter();

  /**
   * The filter of the members the role can access but not see; null when none.
   */
  @Nullable
  OlapMemberFilter getInvisibleMemberFilter();

  /**
   * The names context of the request adapted to the permissions (e.g. renamed entities).
   */
  OlapNameContext getNamingContext(OlapRequestNamesContext requestNameContext);
}
