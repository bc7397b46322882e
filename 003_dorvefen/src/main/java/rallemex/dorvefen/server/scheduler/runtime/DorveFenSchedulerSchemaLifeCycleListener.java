/*
 * Connects the OLAP engine's schema life-cycle events to the scheduler's guts. Only the
 * successful-load event is forwarded, as guts.onSchemaLoaded(schema), and the request context is
 * dropped. Every other callback, including failed loads, merges, incremental loads, unloads and
 * partition changes, has an empty body. The scheduler therefore reacts to completed loads and to
 * nothing else the engine reports through this interface.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

public class DorveFenSchedulerSchemaLifeCycleListener implements IOlapEngineSchemaLifeCycleListener
{
  /**
   * The single target of every forwarded event.
   */
  private final DorveFenSchedulerGuts guts;

  public DorveFenSchedulerSchemaLifeCycleListener(DorveFenSchedulerGuts guts)
  {
    this.guts = guts;
  }

  @Override
  public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command)
  {
  }

  @Override
  public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command)
  {
  }

  /**
   * Empty, so this "done" event does not reach guts; only onSchemaLoaded does.
   */
  @Override
  public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema)
  {
    // Only the schema is passed on; guts never sees the request context.
    guts.onSchemaLoaded(schema);
  }

  /**
   * Failed loads and their cleanup are not forwarded, so guts hears only about successful loads.
   */
  @Override
  public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers)
  {
  }

  /**
   * Incremental loads, whether they succeed or fail, do not reach guts either.
   */
  @Override
  public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo)
  {
  }

  @Override
  public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information)
  {
  }

  /**
   * Unloads, whether of a whole schema or of partitions, get no reaction here.
   */
  @Override
  public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema)
  {
  }

  @Override
  public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo)
  {
  }

  @Override
  public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo)
  {
  }

  @Override
  public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema)
  {
  }
}
