package rallemex.dorvefen.olap.entity.cmember;

/**
 * SCOPE_ISOLATION of a calculated member: with CUBE, the members of the query are solved before
 * the ones of the cube (schema).
 */
public enum OlapScopeIsolation {
  /**
   * CUBE is the only value defined.
   */
  CUBE
}
