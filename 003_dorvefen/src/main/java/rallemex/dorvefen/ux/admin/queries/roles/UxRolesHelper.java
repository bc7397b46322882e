package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.gwt.server.roles.OlapRoleDefinitionXmlBeanFileRepository;
import rallemex.dorvefen.ux.common.query.UxQueryContext;

import java.io.File;
import java.util.List;

/**
 * The role definitions of the server (tenant), read from its roles directory.
 */
public abstract class UxRolesHelper {

  private UxRolesHelper() {
  }

  public static List<OlapRoleDefinition> getRoleDefinitions(UxQueryContext queryContext) {
    File rolesDirectory = queryContext.getResolvedDirectories().getRolesDirectory();
    OlapRoleDefinitions definitions = new OlapRoleDefinitionXmlBeanFileRepository(rolesDirectory).unmarshallExistingRoleDefinitions();
    return definitions.getDefinitions();
  }
}
