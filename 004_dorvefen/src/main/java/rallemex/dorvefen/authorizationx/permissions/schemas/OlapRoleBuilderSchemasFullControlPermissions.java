/*
 * Schemas permission set for the builder role that authorizes every schema that reaches the
 * subclass check. getSchemaPermissions returns a new builder full-control permission for the
 * requested schema on every call and ignores the request context and the perspective flag. Every
 * lifecycle callback is empty, because the class holds no state of its own to update when schemas
 * load, merge, unload, commit write-back or change partitions.
 */
package rallemex.dorvefen.authorizationx.permissions.schemas;

import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleBuilderSchemaFullControlPermissions;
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

public class OlapRoleBuilderSchemasFullControlPermissions extends OlapRoleSchemasPermissions {
	
	public OlapRoleBuilderSchemasFullControlPermissions( ) {
		super();
	}
	
	@NotNull
	@Override
	public String getDefinitionForUX() {
		// Label shown to users; it differs from the plain "full-control" set so the two can be
		// told apart.
		return "full-control (builder)";
	}
	
	/**
	 * Callbacks from here to the partition handlers do nothing, since nothing derived from the
	 * schema is cached.
	 */
	@Override
	public void onSchemaLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	@Override
	public void onSchemaUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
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
	public void onSchemaPartitionsUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo ) {
	}
	
	@Override
	public void onSchemaPartitionsLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaLoadPartitionsInfo loadPartitionsInfo ) {
	}
	
	@Override
	public void onSchemaPartitionsLoadError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	/**
	 * The final base-class check calls this for every schema except monitoring schemas that do not
	 * use schema permissions, which are decided by the application permissions instead.
	 */
	@Override
	protected boolean isSchemaAuthorized( @NotNull OlapSchema schema ) {
		return true;
	}
	
	@NotNull
	@Override
	public IOlapSchemaPermission getSchemaPermissions( @NotNull OlapEngineRequestContext context, @NotNull OlapSchema schema, boolean withPerspective ) {
		// A fresh object is built per call, and withPerspective is not applied, so the result is
		// never wrapped with the schema's perspective, unlike the plain full-control set.
		return new OlapRoleBuilderSchemaFullControlPermissions( schema );
	}
}
