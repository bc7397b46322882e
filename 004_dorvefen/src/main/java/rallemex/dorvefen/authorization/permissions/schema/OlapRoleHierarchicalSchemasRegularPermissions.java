package rallemex.dorvefen.authorization.permissions.schema;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaAllPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * The permissions of a role whose schemas permissions are an access to a list of schemas: every
 * entity of an authorized schema is authorized with that access.
 */
public class OlapRoleHierarchicalSchemasRegularPermissions extends OlapRoleSchemasRegularPermissions {

    public OlapRoleHierarchicalSchemasRegularPermissions(OlapEngineApplicationContext applicationContext, OlapRolePermissions administratorPermissions,
                                                         OlapRoleDefinition roleDefinition) {
        super(applicationContext, administratorPermissions, roleDefinition);
    }

    @Override
    protected IOlapSchemaPermission doCreateSchemaPermissionsX(OlapRoleDefinitionApplyValidationContext validationContext,
                                                               OlapRoleDefinition validRoleDefinition, OlapSchema schema) {
        // This cast holds only when the validated schemas permissions are an
        // OlapRoleSchemasDefinition; any other kind throws ClassCastException.
        final OlapRoleSchemasDefinition schemas = (OlapRoleSchemasDefinition) validRoleDefinition.getValidatedSchemasPermissions();
        // Any write access becomes READ_WRITE and every other access becomes READ, for every
        // entity of the schema.
        final OlapRoleAccess access = schemas.getAccess().isWrite() ? OlapRoleAccess.READ_WRITE : OlapRoleAccess.READ;
        return new OlapRoleSchemaAllPermissions(schema, access, false);
    }
}
