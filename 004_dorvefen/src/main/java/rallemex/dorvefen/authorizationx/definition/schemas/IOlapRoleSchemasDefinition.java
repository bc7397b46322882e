package rallemex.dorvefen.authorizationx.definition.schemas;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.validation.common.IOlapRoleDefinitionValidationEnabled;

/**
 * The schemas permissions of a role; T is the validated form of the definition.
 */
public interface IOlapRoleSchemasDefinition<T> extends IOlapRoleDefinitionValidationEnabled<OlapRoleDefinition, IOlapRoleSchemasDefinition<T>> {

  /**
   * The definition as text (shown in the user interfaces).
   */
  String getDefinition();

  /**
   * When false, getValidatedDefinition must not be called: the flat implementation throws
   * IllegalStateException then.
   */
  boolean hasValidatedDefinition();

  /**
   * Valid once validated.
   */
  T getValidatedDefinition();

  /**
   * Whether the role may access the schema at all.
   */
  boolean isSchemaAuthorized(String schemaName);
}
