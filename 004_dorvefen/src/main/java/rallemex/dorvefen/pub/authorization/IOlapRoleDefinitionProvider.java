package rallemex.dorvefen.pub.authorization;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the roles definitions (e.g. for an authentication mapping users to roles).
 */
public interface IOlapRoleDefinitionProvider {

  /**
   * Null when no role definition has that name.
   */
  @Nullable
  OlapRoleDefinition getRoleDefinitionByName(String roleName);
}
