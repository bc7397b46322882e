/*
 * Base class shared by the role schema permission sets. It stores an on-the-fly flag together with
 * the template given when the flag is set. It applies a fixed monitoring rule before deferring
 * schema authorization to each subclass. It also declares the lifecycle callbacks a subclass must
 * implement for load, merge, write-back commit, incremental load, script statements, unload and
 * partition changes.
 */
package rallemex.dorvefen.authorizationx.permissions.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleSchemasPermissions implements IOlapSchemasPermission {
	/**
	 * Volatile so a flag written by setAsOnTheFly on one thread is visible to readers on other
	 * threads without locking.
	 */
	private volatile boolean                   onTheFly;
	/**
	 * set together with the on-the-fly flag
	 */
	private volatile IOlapSchemasPermission onTheFlyTemplate;
	
	
	@Override
	public void setAsOnTheFly( @NotNull IOlapSchemasPermission template ) {
		this.onTheFly = true;
		this.onTheFlyTemplate = template;
	}
	
	/**
	 * Stays false until setAsOnTheFly is called; nothing in this class clears it again.
	 */
	public boolean isOnTheFly() { return onTheFly; }
	
	/**
	 * Null until setAsOnTheFly has been called, hence the nullable return.
	 */
	@Nullable
	public IOlapSchemasPermission getOnTheFlyTemplate() { return onTheFlyTemplate; }
	
	//@ACCESS
	
	@NotNull
	abstract public String getDefinitionForUX();
	
	/**
	 * Monitoring schemas not using the schema permissions are governed by the application permissions.
	 */
	@Override
	public final boolean isSchemaAuthorized( @NotNull OlapRoleApplicationPermissions applicationPermissions, @NotNull OlapSchema schema ) {
		// Monitoring schemas that do not use schema permissions are decided only by whether the
		// application permissions enable monitoring counters. With counters disabled, such a
		// schema is refused even by a full-control set. Every other schema goes to the subclass
		// rule. Final, so subclasses cannot bypass the monitoring rule.
		if ( schema.isMonitoring() && ! schema.isMonitoringUsingSchemaPerms() )
			return applicationPermissions.isMonitoringCountersEnabled();
		else
			return isSchemaAuthorized( schema );
	}
	
	/**
	 * Subclass rule, consulted only for schemas outside the monitoring exception above.
	 */
	protected abstract boolean isSchemaAuthorized( @NotNull OlapSchema schema );
	
	/**
	 * withPerspective selects whether the result is wrapped with the schema's perspective;
	 * subclasses may honour or ignore it.
	 */
	@NotNull
	@Override
	public abstract IOlapSchemaPermission getSchemaPermissions(@NotNull OlapEngineRequestContext context, @NotNull OlapSchema schema, boolean withPerspective );
	
	//@UPDATE
	
	public abstract void onSchemaLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
	//MERGE
	
	public abstract void onSchemaMerged( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
	/**
	 * Counterpart of onSchemaMerged for a merge that ended in error.
	 */
	public abstract void onSchemaMergedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
	/**
	 * Receives the write-back fact managers whose changes were committed for the schema.
	 */
	public abstract void onSchemaWriteBackCommitted( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull Set< IOlapFactManagerForWriteBack > factManagers ) ;
	
	public abstract void onSchemaIncrLoaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapSchemaIncrLoadInfo incrLoadInfo ) ;
	
	/**
	 * Counterpart of onSchemaIncrLoaded for a failed incremental load; no load info is passed.
	 */
	public abstract void onSchemaIncrLoadedOnError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
	public abstract void onSchemaScriptStatementApplied( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema, @NotNull OlapScriptInformation information );
	
	/**
	 * Called when a schema leaves the engine; implementations can drop anything tied to it.
	 */
	public abstract void onSchemaUnloaded( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
	//@PARTITION
	
	public abstract void onSchemaPartitionsUnloaded(@NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo );
	
	public abstract void onSchemaPartitionsLoaded(@NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema,
			@NotNull OlapSchemaLoadPartitionsInfo loadPartitionsInfo );
	
	/**
	 * Counterpart of onSchemaPartitionsLoaded for a failed partition load; no load info is passed.
	 */
	public abstract void onSchemaPartitionsLoadError( @NotNull OlapEngineRequestContext requestContext, @NotNull OlapSchema schema );
	
}
