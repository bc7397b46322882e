package rallemex.dorvefen.olap.component.schemas;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

/**
 * Told of every step of the life of the schemas of the engine: load (two phases, then done or on
 * error), merge, incremental load, write-back, script statements, partitions and unload.
 */
public interface IOlapEngineSchemaLifeCycleListener {

	void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command);

	void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command);

	void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema);

	/**
	 * Fired once the schema can be found among the loaded schemas. A schema of the same name that
	 * it replaced has already been told as unloaded.
	 */
	void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema);

	void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema);

	/**
	 * Fired after the schema has released the resources of its failed build.
	 */
	void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema);

	void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema);

	/**
	 * The merge failure still reaches the caller after this event.
	 */
	void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema);

	/**
	 * Data-updated listeners are told right after, but a write-back does not change the manager
	 * uuid.
	 */
	void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers);

	void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

	void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema);

	/**
	 * Never fired for requests whose script-statement-applied flag is off.
	 */
	void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information);

	void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema);

	void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

	void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

	void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema);
}
