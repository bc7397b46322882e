package rallemex.dorvefen.olap.entity.permissions;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * The permissions of a role on the schemas.
 */
public interface IOlapSchemasPermission {
  /**
   * The returned permissions depend on withPerspective as well as on the schema.
   */
  IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean withPerspective);

  /**
   * The permissions are created on the fly (per schema) using the given template.
   */
  void setAsOnTheFly(IOlapSchemasPermission template);

  /**
   * The answer takes the role's application permissions as well as the schema.
   */
  boolean isSchemaAuthorized(OlapRoleApplicationPermissions applicationPermissions, OlapSchema schema);
}
