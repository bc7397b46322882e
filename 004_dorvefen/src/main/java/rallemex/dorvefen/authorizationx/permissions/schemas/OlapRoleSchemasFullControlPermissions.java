/*
 * Schemas permission set granting full control over every schema. Each schema that reaches the
 * subclass check is authorized, and its permissions come from the schema's own full-control
 * permission object, wrapped with the schema's perspective when the caller asks for it. Every
 * lifecycle callback is empty, since the set derives nothing from schema contents that would need
 * refreshing after loads, merges, write-backs or partition changes.
 */
package rallemex.dorvefen.authorizationx.permissions.schemas;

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

public class OlapRoleSchemasFullControlPermissions extends OlapRoleSchemasPermissions {
	
	public OlapRoleSchemasFullControlPermissions( ) {
		super();
	}
	
	//@ACCESS
	
	@NotNull
	@Override
	public String getDefinitionForUX() {
		// Label shown to users for this set.
		return "full-control";
	}
	
	//@UPDATE
	
	@Override
	public void onSchemaLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	/**
	 * Unloading needs no cleanup because no per-schema data is held.
	 */
	@Override
	public void onSchemaUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {
	}
	
	//MERGE
	
	@Override
	public void onSchemaMerged( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	/**
	 * A failed merge likewise leaves nothing to undo here.
	 */
	@Override
	public void onSchemaMergedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	@Override
	public void onSchemaWriteBackCommitted( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull Set< IOlapFactManagerForWriteBack > factManagers ) {}
	
	@Override
	public void onSchemaIncrLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapSchemaIncrLoadInfo incrLoadInfo ) {}
	
	@Override
	public void onSchemaIncrLoadedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	@Override
	public void onSchemaScriptStatementApplied( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapScriptInformation information ) {}
	
	//@PARTITION
	
	@Override
	public void onSchemaPartitionsUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo ) {}
	
	@Override
	public void onSchemaPartitionsLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapSchemaLoadPartitionsInfo loadPartitionsInfo ) {}
	
	@Override
	public void onSchemaPartitionsLoadError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema ) {}
	
	//SCHEMAS
	
	@Override
	protected boolean isSchemaAuthorized( @NotNull OlapSchema schema ) {
		// Called only for schemas outside the base-class monitoring exception, which application
		// permissions decide instead.
		return true;
	}
	
	@NotNull
	@Override
	public IOlapSchemaPermission getSchemaPermissions( @NotNull OlapEngineRequestContext context, @NotNull OlapSchema schema, boolean withPerspective ) {
		// With withPerspective true, the schema's full-control permission is passed to
		// decorateWithPerspective; with false it is returned unchanged. No new permission object
		// is built here, unlike the builder variant.
		return withPerspective ? schema.decorateWithPerspective( schema.getFullControlPermissions() ) : schema.getFullControlPermissions();
	}
	
}
