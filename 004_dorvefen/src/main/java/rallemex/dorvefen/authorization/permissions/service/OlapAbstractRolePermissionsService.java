/*
 * Base class for permission services that must react to schema lifecycle events from the OLAP
 * engine. configure reads the engine application context from the configuration, registers a
 * listener with its engine component, and then calls setupOnConfigured. The listener routes each
 * handled event to a final method here. That method logs an info line on the request's
 * authorization logger and then calls the matching abstract doOn hook, so subclasses supply only
 * the reaction. The two start phases, loaded-done, loaded-on-error and its cleanup reach no hook.
 * getOlapEngineApplicationContext needs configure to have stored a non-null context first.
 */
package rallemex.dorvefen.authorization.permissions.service;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.authentication.OlapAuthenticationServiceException;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.util.Set;

import org.apache.log4j.Logger;

public abstract class OlapAbstractRolePermissionsService implements IOlapPermissionsService {
	
	/**
	 * Set only by configure; stays null until then, or when the configuration has no such
	 * property.
	 */
	private OlapEngineApplicationContext olapEngineApplicationContext;
	
	@Override
	public void configure(final IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException {
		// A property of another type makes this cast throw ClassCastException, so configure fails
		// before any listener is registered.
		this.olapEngineApplicationContext = (OlapEngineApplicationContext)configuration.getConfigurationProperty("olapEngineAppContext");
		
		// register as schema changed listener
		if (this.olapEngineApplicationContext != null) {
			OlapEngineComponent engineComponent = this.olapEngineApplicationContext.getOlapEngineComponent();
			// A null component, like a null context above, leaves no listener registered, so no
			// schema events reach this service; setupOnConfigured still runs.
			if (engineComponent != null) {
				// Each forwarding method of this anonymous listener names
				// OlapAbstractRolePermissionsService.this explicitly. An unqualified call such as
				// onSchemaLoaded would resolve to the listener's own method of the same name and
				// recurse.
				engineComponent.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
					
					@Override
					public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command){ }
					
					@Override
					public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command) { }
					
					@Override
					public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {
						// Forwards to a final method here that is empty, so subclasses cannot
						// react to this event.
						OlapAbstractRolePermissionsService.this.onSchemaLoadedDone(context, schema);
					}

					@Override
					public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaLoaded(context, schema);
					}
					
					@Override
					public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
						// Also ends in an empty final method; a failed load reaches no subclass
						// hook.
						OlapAbstractRolePermissionsService.this.onSchemaLoadedOnError(context, schema);
					}
					
					@Override
					public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema) { }
					
					@Override
					public void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaMerged(context, schema);
					}
					
					@Override
					public void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaMergedOnError(context, schema);
					}
					
					@Override
					public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
						OlapAbstractRolePermissionsService.this.onSchemaWriteBackCommitted(context, schema, factManagers);
					}

					@Override
					public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
						OlapAbstractRolePermissionsService.this.onSchemaIncrLoaded(context, schema, incrLoadInfo);
					}
					
					@ Override
					public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaIncrLoadedOnError(context, schema);
					}
					
					@Override
					public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
						OlapAbstractRolePermissionsService.this.onSchemaScriptStatementApplied(context, schema, information);
					}
					
					@Override
					public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaUnloaded(context, schema);
					}
					
					@Override
					public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
						OlapAbstractRolePermissionsService.this.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
					}
					
					@Override
					public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
						OlapAbstractRolePermissionsService.this.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
					}
					
					@Override
					public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
						OlapAbstractRolePermissionsService.this.onSchemaPartitionsLoadError(context, schema);
					}
					
				});
			}
		}
		
		// Called last, after any listener is registered, whether or not a context was found.
		this.setupOnConfigured();
	}
	
	@Override
	public void configureEx(IOlapServiceConfiguration configuration) throws OlapAuthenticationServiceException { }
	
	@Override
	public void shutdownNow() { }
	
	/**
	 * Subclasses reach the context through this method; calling it before configure, or after
	 * configure found no property, throws instead of returning null.
	 */
	protected OlapEngineApplicationContext getOlapEngineApplicationContext() {
		if (this.olapEngineApplicationContext == null) {
			throw new RuntimeException("internal error: missing MDX engine application context");
		}
		return this.olapEngineApplicationContext;
	}
	
	/**
	 * Final and empty, so loaded-done events end here.
	 */
	protected final void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {
	}
	
	/**
	 * Template for each event below: log one info line naming the schema on the request's
	 * authorization logger, then call the matching abstract hook. The isInfoEnabled check skips
	 * building the message when info logging is off.
	 */
	protected final void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
		// context must be non-null with loggers available, since the logger is read before the
		// hook runs.
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for loaded schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaLoaded(context, schema);
	}
	
	/**
	 * Subclass reaction to a completed schema load, called after the log line.
	 */
	protected abstract void doOnSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema);
	
	/**
	 * Final and empty: a failed load produces neither a log line nor a hook call.
	 */
	protected final void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
	}
	
	protected final void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for merged schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaMerged(context, schema);
	}
	
	/**
	 * Subclass reaction to a merged schema.
	 */
	protected abstract void doOnSchemaMerged(OlapEngineRequestContext context, OlapSchema schema);
	
	protected final void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for merged on-error schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaMergedOnError(context, schema);
	}
	
	/**
	 * Called for a merge that ended on error; it is a separate hook from the success case.
	 */
	protected abstract void doOnSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema);
	
	/**
	 * Public and not final, unlike its siblings, so a subclass override replaces the logging step
	 * too. The listener calls it through OlapAbstractRolePermissionsService.this, so such an
	 * override still receives the events.
	 */
	public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for write-backs committed to schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaWriteBackCommitted(context, schema, factManagers);
	}
	
	/**
	 * factManagers is passed on untouched; this class neither reads nor checks it.
	 */
	protected abstract void doOnSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers); 
		 
	protected final void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for incr. loaded schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaIncrLoaded(context, schema, incrLoadInfo);
	}
	
	/**
	 * incrLoadInfo is forwarded as received, with no check here.
	 */
	protected abstract void doOnSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);
	
	protected final void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for incr. loaded on-error schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaIncrLoadedOnError(context, schema);
	}
	
	protected abstract void doOnSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema);
	
	protected final void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for script statement applied to schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaScriptStatementApplied(context, schema, information);
	}
	
	/**
	 * information describes the applied script statement and is passed through unread.
	 */
	protected abstract void doOnSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information);
	
	protected final void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for unloaded schema [" + schema.getName() + "]");
		}
		
		this.doOnSchemaUnloaded(context, schema);
	}
	
	/**
	 * Subclass reaction to a schema being unloaded.
	 */
	protected abstract void doOnSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema);
	
	/**
	 * Details of the unloaded partitions travel in unloadPartitionsInfo; only the schema name is
	 * logged.
	 */
	protected final void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for schema unloaded partitions [" + schema.getName() + "]");
		}
		
		this.doOnSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
	}
	
	protected abstract void doOnSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);
	
	protected final void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for schema loaded partitions [" + schema.getName() + "]");
		}
		
		this.doOnSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
	}
	
	/**
	 * Subclass reaction to partitions loaded into a schema, with their details in
	 * loadPartitionsInfo.
	 */
	protected abstract void doOnSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);
	
	protected final void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
		Logger logger = context.getLoggers().authorization();
		if (logger.isInfoEnabled()) {
			logger.info("authorization : updating role permissions for schema loaded partitions error [" + schema.getName() + "]");
		}
		
		this.doOnSchemaPartitionsLoadError(context, schema);
	}
	
	/**
	 * Load-error hook for partitions; unlike a failed full load, this error case is both logged
	 * and forwarded.
	 */
	protected abstract void doOnSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema);
	
}
