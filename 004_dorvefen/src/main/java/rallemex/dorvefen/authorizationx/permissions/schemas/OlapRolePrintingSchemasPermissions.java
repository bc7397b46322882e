/*
 * Schemas permission set for the printing role that grants no schema through schema permissions.
 * isSchemaAuthorized returns false, so only monitoring schemas that defer to application
 * permissions can pass the base-class check. getSchemaPermissions throws for every schema and
 * treats any request as a permissions inconsistency. Every lifecycle callback is empty, since
 * there is no per-schema state to refresh.
 */
package rallemex.dorvefen.authorizationx.permissions.schemas;

import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OlapRolePrintingSchemasPermissions extends OlapRoleSchemasPermissions {
	
	/**
	 * Nothing is read from the definition, so the set behaves the same for every definition; the
	 * implicit super() call leaves the on-the-fly state unset.
	 */
	public OlapRolePrintingSchemasPermissions( @NotNull OlapRoleSchemasDefinition definition ) {
	}
	
	@NotNull
	@Override
	public String getDefinitionForUX() { return "printing"; }
	
	/**
	 * This and the other callbacks below do nothing, because the set refuses all schemas and keeps
	 * no schema-dependent data.
	 */
	@Override
	public void onSchemaLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	@Override
	public void onSchemaMerged( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	@Override
	public void onSchemaMergedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	@Override
	public void onSchemaWriteBackCommitted( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull Set< IOlapFactManagerForWriteBack > factManagers ) {
	}
	
	@Override
	public void onSchemaIncrLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaIncrLoadInfo incrLoadInfo ) {
	}
	
	@Override
	public void onSchemaIncrLoadedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	@Override
	public void onSchemaScriptStatementApplied( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapScriptInformation information ) {
	}
	
	@Override
	public void onSchemaUnloaded( @NotNull OlapEngineRequestContext aglomerationContext, @NotNull OlapSchema schema ) {}
	
	@Override
	public void onSchemaPartitionsUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo ) {}
	
	@Override
	public void onSchemaPartitionsLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaLoadPartitionsInfo loadPartitionsInfo ) {}
	
	@Override
	public void onSchemaPartitionsLoadError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	@Override
	protected boolean isSchemaAuthorized( @NotNull OlapSchema schema ) {
		// Monitoring schemas that do not use schema permissions never reach this method, so they
		// can still be authorized through the application permissions; every other schema is
		// refused here.
		return false;
	}
	
	@NotNull
	@Override
	public IOlapSchemaPermission getSchemaPermissions( @NotNull OlapEngineRequestContext context, @NotNull OlapSchema schema, boolean withPerspective ) {
		// Throws even for monitoring schemas authorized through the application permissions; the
		// message names the schema so the inconsistency can be traced.
		throw new OlapRoleAuthorizationRuntimeException( "The schema [" + schema.getName() + "] is not available (permissions inconsistency)" );
	}
}
