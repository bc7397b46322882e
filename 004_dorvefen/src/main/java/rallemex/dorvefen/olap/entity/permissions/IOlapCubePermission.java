package rallemex.dorvefen.olap.entity.permissions;

/**
 * The permissions of a role on a cube.
 */
public interface IOlapCubePermission {
  /**
   * Checked by measure group name, not by the measure group object.
   */
  boolean isMeasureGroupAuthorized(String measureGroupName);
}
