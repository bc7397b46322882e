package rallemex.dorvefen.ux.admin.queries.schema;

/**
 * The status of a schema shown in the schema tables.
 */
public enum UxSchemaStatus {
  /**
   * Constant names are used via name() as translateEnum keys; renaming one changes its label
   * lookup.
   */
  LOADED,
  LOADED_REFRESH_FAILED,
  LOADING,
  UNLOADED,
  INVALID,
}
