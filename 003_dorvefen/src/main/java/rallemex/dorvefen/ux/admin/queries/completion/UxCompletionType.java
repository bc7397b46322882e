package rallemex.dorvefen.ux.admin.queries.completion;

/**
 * What a completion lists: the role names, the deployed schemas or the loaded schemas.
 */
public enum UxCompletionType {
  /**
   * Names travel as the type parameter (type.name()); renaming one changes the URLs the actions
   * build.
   */
  role,
  deployedSchema,
  loadedSchema
}
