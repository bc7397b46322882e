/*
 * Ties a runnable to the ScheduledFuture that the executor returned for it, for a job whose
 * trigger is a schedule. Cancel, done and next-time queries read that single future, which is
 * fixed at construction and never replaced. Definition, load-schema, latest-request and
 * load-status queries are passed on to the runnable and its business logic. The job always reports
 * no errors; a failing run surfaces through the runnable's exception.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class DorveFenSchedulerValidJob extends DorveFenSchedulerJob
{
  private final DorveFenSchedulerJobRunnable runnable;
  /**
   * Fixed for the object's lifetime; isBoundTo compares against it by identity.
   */
  private final ScheduledFuture<?> future;

  public DorveFenSchedulerValidJob(DorveFenSchedulerJobRunnable runnable, ScheduledFuture<?> future)
  {
    this.runnable = runnable;
    this.future = future;
  }

  @Override
  public void cancel()
  {
    // Passing true also interrupts a run that is under way.
    this.future.cancel(true);
  }

  @Override
  public boolean isDone()
  {
    // Follows the future: a one-shot future is done after its single run, while a periodic one is
    // done only once it is cancelled or a run throws.
    return this.future.isDone();
  }

  @Override
  public DorveFenSchedulerJobDefinition getDefinition()
  {
    return this.runnable.getJobDefinition();
  }

  @Override
  public boolean isEnabled()
  {
    DorveFenSchedulerJobDefinition definition = this.runnable.getJobDefinition();
    return definition.isEnabled();
  }

  @Override
  public DorveFenSchedulerTriggerDefinition getTrigger()
  {
    DorveFenSchedulerJobDefinition definition = this.runnable.getJobDefinition();
    return definition.getTrigger();
  }

  @Override
  public boolean isBoundTo(ScheduledFuture<?> future)
  {
    // Reference equality, so only the exact future given at construction matches.
    return this.future == future;
  }

  @Override
  public String getScheduledInfoForLogging()
  {
    DorveFenSchedulerJobDefinition definition = this.runnable.getJobDefinition();
    return "(" + definition.getInfoForLogging() + ") " + definition.getTrigger().getInfoForLogging();
  }

  @Override
  public boolean isForDefinition(String definitionUuid)
  {
    DorveFenSchedulerJobBusinessLogic businessLogic = this.runnable.getBusinessLogic();
    return businessLogic.getJobDefinition().getUuid().equals(definitionUuid);
  }

  @Override
  public boolean isForLoadSchema(File backups, File factory)
  {
    DorveFenSchedulerJobBusinessLogic businessLogic = this.runnable.getBusinessLogic();
    return businessLogic.isLoadingSchema(backups, factory);
  }

  @Override
  public long getNextScheduledTimeMS()
  {
    long now = System.currentTimeMillis();
    // getDelay is the remaining delay; for example, a delay of 90000 ms gives now plus 90 s, and
    // an overdue run gives a negative delay and so a time in the past.
    long time = now + this.future.getDelay(TimeUnit.MILLISECONDS);
    return time;
  }

  // ###########################
  // # Logging
  // ###########################

  @Override
  public String getNextScheduledTime()
  {
    long now = System.currentTimeMillis();
    long time = now + this.future.getDelay(TimeUnit.MILLISECONDS);
    // A fixed English label for logs; the UI version below translates it instead.
    String msg = "currentTime";
    // Date.toString prints both times in the JVM's default time zone.
    return new Date(time).toString() + " ( " + msg + " : " + new Date(now).toString() + " )";
  }

  @Override
  public String getNextScheduledTimeForUI(CdBabylonService babylon)
  {
    long now = System.currentTimeMillis();
    long time = now + this.future.getDelay(TimeUnit.MILLISECONDS);
    // The same text as getNextScheduledTime, with the label translated through the given service.
    String msg = babylon.translate("currentTime");
    return new Date(time).toString() + " ( " + msg + " : " + new Date(now).toString() + " )";
  }

  // ###########################
  // # Latest request
  // ###########################

  @Override
  public @Nullable String getLatestRequestUuid()
  {
    // Null until the runnable has stored its first run.
    return this.runnable.getLatestRequestUuid();
  }

  // ###########################
  // # Problem
  // ###########################

  @Override
  public boolean isOnError()
  {
    // Always false; a valid job's failures show up in its run history, not here.
    return false;
  }

  @Override
  public @Nullable GwtSchemaLoadStatus getLatestLoadStatus()
  {
    // Non-null only when the latest stored run was a schema-load run.
    return this.runnable.getLatestLoadStatus();
  }

  @Override
  public List<OlapContextualError> getErrors()
  {
    // An empty list, consistent with isOnError returning false.
    return Collections.emptyList();
  }
}
