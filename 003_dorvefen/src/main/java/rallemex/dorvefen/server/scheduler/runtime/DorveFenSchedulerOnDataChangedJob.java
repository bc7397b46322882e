/*
 * Runs a job after a data change on one named schema rather than on a clock. The constructor
 * registers an inner listener with the OLAP engine for the job's tenant. For each update to the
 * matching schema, that listener schedules one delayed run of the job on the executor, unless a
 * run scheduled earlier is still pending or running. Only the latest future is kept, in an atomic
 * reference. cancel sets a volatile flag, unregisters the listener and cancels that future, so
 * later changes are dropped. The volatile flag is shared between the engine's callback thread and
 * the caller of cancel.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaDataUpdatedListener;
import rallemex.dorvefen.olap.executor.OlapScheduledThreadPoolExecutorService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class DorveFenSchedulerOnDataChangedJob extends DorveFenSchedulerJob
{
  private final DorveFenSchedulerKind kind;
  private final OlapEngineComponent olapEngine;
  private final OlapScheduledThreadPoolExecutorService executorService;
  private final DorveFenSchedulerOnDataChangedTriggerDefinition trigger;
  private final DorveFenSchedulerJobRunnable job;
  private final IOlapEngineSchemaDataUpdatedListener schemaListener;
  /**
   * Holds only the most recent scheduled run; it stays null until the first data change.
   */
  private final AtomicReference<ScheduledFuture<?>> future = new AtomicReference<>();
  /**
   * Set by cancel and read on the callback thread, so it is volatile.
   */
  private volatile boolean cancelled;

  public DorveFenSchedulerOnDataChangedJob(DorveFenSchedulerKind kind, OlapEngineComponent olapEngine, OlapScheduledThreadPoolExecutorService executorService, DorveFenSchedulerOnDataChangedTriggerDefinition trigger, DorveFenSchedulerJobRunnable job)
  {
    this.kind = kind;
    this.olapEngine = olapEngine;
    this.executorService = executorService;
    this.trigger = trigger;
    this.job = job;

    DorveFenSchedulerJobDefinition definition = job.getJobDefinition();
    String schemaName = definition.getSchemaForOnDataChanged();
    // Checked before the listener is registered, so a definition without a schema never leaves a
    // listener behind.
    if (schemaName == null) throw new RuntimeException("internal error: missing schema for on-data-changed trigger [" + definition.getContextVisualId() + "]");

    this.schemaListener = new SchemaDataUpdatedListener(schemaName);
    // Registered with the job's tenant; cancel must use the same tenant and listener instance to
    // remove it.
    this.olapEngine.addSchemaDataUpdatedListener(job.getTenant(), this.schemaListener);

    this.cancelled = false;
  }

  private void onDataChanged()
  {
    // Drops any call that arrives after cancel, including one already under way when the listener
    // is removed.
    if (this.cancelled) return;

    DorveFenSchedulerJobDefinition definition = job.getJobDefinition();
    String schemaName = definition.getSchemaForOnDataChanged();
    if (OlapLoggers.SCHEDULER.isDebugEnabled())
    {
      OlapLoggers.SCHEDULER.debug(kind.logName() + " on-data-changed [" + schemaName + "] " + definition.getContextVisualId());
    }

    // A previous run still pending or running only triggers a debug log and this change is
    // skipped, so the stored future is kept.
    ScheduledFuture<?> current = this.future.get();
    if ((null != current) && !current.isDone())
    {
      if (OlapLoggers.SCHEDULER.isDebugEnabled())
      {
        OlapLoggers.SCHEDULER.debug(kind.logName() + " on-data-changed ignored (prev. still running) [" + schemaName + "] " + definition.getContextVisualId());
      }
      return;
    }

    long delay = this.trigger.getDelay();
    TimeUnit unit = this.trigger.getTimeUnit();
    // Schedules a single delayed run instead of a repeating one; for example, with a delay of 5
    // SECONDS, a change runs the job 5 s later, and further changes in that window are ignored
    // because the future is not yet done.
    this.future.set(this.executorService.schedule(job, delay, unit));
  }

  @Override
  public void cancel()
  {
    // The flag is set before the listener is removed, so a callback that is still running sees it
    // and returns early.
    this.cancelled = true;
    olapEngine.removeSchemaDataUpdatedListener(job.getTenant(), this.schemaListener);
    ScheduledFuture<?> current = this.future.get();
    // Passing true lets a run that has already started be interrupted, not only a pending one.
    if (null != current) current.cancel(true);
  }

  @Override
  public boolean isDone()
  {
    // Done means cancelled only; a finished run does not end this job, since the next data change
    // schedules another run.
    return this.cancelled;
  }

  @Override
  public DorveFenSchedulerJobDefinition getDefinition()
  {
    return this.job.getJobDefinition();
  }

  @Override
  public boolean isEnabled()
  {
    DorveFenSchedulerJobDefinition definition = this.job.getJobDefinition();
    return definition.isEnabled();
  }

  @Override
  public DorveFenSchedulerOnDataChangedTriggerDefinition getTrigger()
  {
    return this.trigger;
  }

  @Override
  public boolean isBoundTo(ScheduledFuture<?> future)
  {
    // An identity check against the latest future only; futures replaced by later runs are no
    // longer bound to this job.
    return this.future.get() == future;
  }

  @Override
  public String getScheduledInfoForLogging()
  {
    DorveFenSchedulerJobDefinition definition = this.job.getJobDefinition();
    return "(" + definition.getInfoForLogging() + ") " + definition.getTrigger().getInfoForLogging();
  }

  @Override
  public boolean isForDefinition(String definitionUuid)
  {
    DorveFenSchedulerJobBusinessLogic businessLogic = this.job.getBusinessLogic();
    // Matches on the business logic's definition UUID with equals.
    return businessLogic.getJobDefinition().getUuid().equals(definitionUuid);
  }

  @Override
  public boolean isForLoadSchema(File backups, File factory)
  {
    DorveFenSchedulerJobBusinessLogic businessLogic = this.job.getBusinessLogic();
    return businessLogic.isLoadingSchema(backups, factory);
  }

  @Override
  public String getNextScheduledTime()
  {
    // There is no fixed next time, because runs depend on data changes.
    return "Not Applicable";
  }

  @Override
  public String getNextScheduledTimeForUI(CdBabylonService babylon)
  {
    // The same meaning as above, translated for the UI.
    return babylon.translate("notApplicable");
  }

  @Override
  public @Nullable String getLatestRequestUuid()
  {
    return this.job.getLatestRequestUuid();
  }

  @Override
  public boolean isOnError()
  {
    // Jobs of this kind never report errors; failures surface only through the runnable.
    return false;
  }

  @Override
  public List<OlapContextualError> getErrors()
  {
    // An empty list, consistent with isOnError returning false.
    return Collections.emptyList();
  }

  /**
   * Non-static so it can call the enclosing job's onDataChanged.
   */
  class SchemaDataUpdatedListener implements IOlapEngineSchemaDataUpdatedListener
  {
    final String schemaName;

    SchemaDataUpdatedListener(String schemaName)
    {
      this.schemaName = schemaName;
    }

    @Override
    public void onSchemaDataUpdated(String schema)
    {
      // Exact, case-sensitive match on the schema name; updates to other schemas are ignored.
      if (this.schemaName.equals(schema)) onDataChanged();
    }
  }
}
