package rallemex.dorvefen.authorizationx.definition.docs;

/**
 * The documents permissions of a role as text (e.g. "+ dashboard /shared/sales READ").
 */
public interface IOlapRoleDocsDefinition {

  /**
   * The text is returned unparsed; each line grants one right on one document, as in the type's
   * example.
   */
  String getDefinition();
}
