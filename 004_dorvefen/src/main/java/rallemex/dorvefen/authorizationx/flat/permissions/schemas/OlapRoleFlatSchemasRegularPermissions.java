/*
 * Builds the permission object for one schema from a flat role definition. The schemas section of
 * the validated role definition is cast to its flat form, and its validated profile supplies a
 * default access and a default drillthrough flag. An optional per-schema expression, looked up by
 * schema name, can override both defaults. A schema with no such expression, or whose expression
 * authorizes everything, gets an all-permissions object; otherwise a regular permission builder
 * turns the expression into restricted permissions. The schemas definition is pushed as the error
 * context before this work and popped in a finally block, so errors raised meanwhile are reported
 * under it.
 */
package rallemex.dorvefen.authorizationx.flat.permissions.schemas;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAccess;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasProfile;
import rallemex.dorvefen.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaRegularPermissionBuilder;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaAllPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationSchemaExpressionPP;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.NotNull;

public class OlapRoleFlatSchemasRegularPermissions extends OlapRoleSchemasRegularPermissions {
	
	public OlapRoleFlatSchemasRegularPermissions( @NotNull OlapEngineApplicationContext aglomerationContext, @NotNull OlapRolePermissions ownerPermission,
			@NotNull OlapRoleDefinition roleDefinition ) {
		super( aglomerationContext, ownerPermission, roleDefinition );
	}
	
	@Override
	@NotNull
	protected IOlapSchemaPermission doCreateSchemaPermissionsX( @NotNull OlapRoleDefinitionApplyValidationContext validationContext,
			@NotNull OlapRoleDefinition validRoleDefinition, @NotNull OlapSchema schema ) {
		// The cast requires the role definition to use the flat schemas form; any other schemas
		// definition raises ClassCastException here, before the error context is pushed.
		final OlapRoleFlatSchemasDefinition validSchemasDefinition = (OlapRoleFlatSchemasDefinition) validRoleDefinition.getSchemasPermissions();
		final OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
		
		// The matching popContext sits in the finally block, so the error manager's context stack
		// stays balanced even when evaluation or the internal-error check throws.
		errorManager.pushContext( validSchemasDefinition );
		
		try {
			final OlapRoleFlatSchemasProfile schemasProfile = validSchemasDefinition.getValidatedDefinition();
			final String schemaName = schema.getName();
			final OlapRoleAccess defaultSchemaAccess = schemasProfile.defaultSchemaAccess();
			
			// A missing default access is treated as an internal inconsistency rather than a role
			// error, so it escapes as a RuntimeException instead of being recorded in the error
			// manager.
			if ( defaultSchemaAccess == null )
				throw new RuntimeException( "internal error: could not retrieve access type for schema [" + schema + "] (no schema authorized)" );
			
			final boolean defaultDrillthroughDenied = schemasProfile.defaultDrillthroughDenied();
			
			// Null means the schema has no dedicated entry, which falls through to the else branch
			// and uses the profile defaults unchanged.
			MdxAuthorizationSchemaExpressionPP schemaProfilePP = schemasProfile.getSchemaProfile( schemaName );
			
			if ( schemaProfilePP != null ) {
				OlapRoleFlatPermissionsPPHelper helper = new OlapRoleFlatPermissionsPPHelper( errorManager, validationContext, schema );
				
				// The helper evaluates the parsed expression against this schema and reports
				// problems through the same error manager and validation context.
				MdxAuthorizationSchemaExpression schemaProfile = helper.evalPP( schemaProfilePP );
				
				// Each getter receives the profile default, so an expression that sets only
				// drillthrough still yields the default access, and the reverse holds for
				// drillthrough.
				OlapRoleAccess schemaAccess = schemaProfile.getSchemaAccess( defaultSchemaAccess );
				boolean drillthroughDenied = schemaProfile.isDrillthroughDenied( defaultDrillthroughDenied );
				
				if ( schemaProfile.isAllAuthorized() )
					return new OlapRoleSchemaAllPermissions( schema, schemaAccess, drillthroughDenied );
				
				// Reached only when the expression does not authorize everything; the builder gets
				// both the schemas profile and this schema's evaluated expression.
				OlapRoleFlatSchemaRegularPermissionBuilder builder = new OlapRoleFlatSchemaRegularPermissionBuilder( validationContext,
						( validRoleDefinition ), schemasProfile, schemaProfile, schema );
				
				IOlapSchemaPermission permissions = builder.createPermissions( schemaAccess, drillthroughDenied );
				
				return permissions;
			}
			else
				return new OlapRoleSchemaAllPermissions( schema, defaultSchemaAccess, defaultDrillthroughDenied );
		}
		finally {
			errorManager.popContext();
		}
	}
}
