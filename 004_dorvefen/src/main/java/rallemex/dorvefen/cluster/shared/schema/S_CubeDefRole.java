/*
 * Roles a cube definition can take: cube, M2M, or both.
 */
package rallemex.dorvefen.cluster.shared.schema;

public enum S_CubeDefRole {
  CUBE,
  M2M,
  M2M_AND_CUBE
}
