/*
 * Records the outcome of one schema-load run: its start time, optional request UUID, load status,
 * and whether incremental load was deactivated. After the run info is stored in the runnable's
 * history, onBusinessLogicCompleted checks the status against the job definition's continue flags.
 * It returns normally to keep the job going, or logs a warning and throws to stop it.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates the information for a past reload schema task.
 */
public class DorveFenSchedulerLoadSchemaJobRunInfo extends DorveFenSchedulerJobRunInfo
{
  private final GwtSchemaLoadStatus status;
  private final boolean deactivated;

  public DorveFenSchedulerLoadSchemaJobRunInfo(long startTimeMs)
  {
    // A run with no request UUID and LOADED status, which never stops the job.
    this(startTimeMs, null, GwtSchemaLoadStatus.LOADED);
  }

  public DorveFenSchedulerLoadSchemaJobRunInfo(long startTimeMs, @Nullable String requestUuid, GwtSchemaLoadStatus status)
  {
    this(startTimeMs, requestUuid, status, false);
  }

  public DorveFenSchedulerLoadSchemaJobRunInfo(long startTimeMs, @Nullable String requestUuid, GwtSchemaLoadStatus status, boolean deactivated)
  {
    super(startTimeMs, requestUuid);
    this.status = status;
    this.deactivated = deactivated;
  }

  public GwtSchemaLoadStatus getStatus()
  {
    return this.status;
  }

  @Override
  public void onBusinessLogicCompleted(DorveFenSchedulerJobRunnable runnable)
  {
    // An incremental-load error without deactivation is ignored here, so the job keeps going
    // whatever the definition's flags are.
    if (this.status == GwtSchemaLoadStatus.INCREMENTAL_LOAD_ERROR && !deactivated) return;

    DorveFenSchedulerJobDefinition jobDefinition = runnable.getJobDefinition();
    // Reached for LOAD_ERROR, or for INCREMENTAL_LOAD_ERROR only when deactivated is true; for
    // example, INCREMENTAL_LOAD_ERROR with deactivated true and continue-on-error false throws
    // "task stopped on error".
    if ((this.status == GwtSchemaLoadStatus.LOAD_ERROR) ||
      (this.status == GwtSchemaLoadStatus.INCREMENTAL_LOAD_ERROR))
    {
        if (jobDefinition.isContinueOnError()) return;
        String message = runnable.kind() + " task stopped on error " + jobDefinition.getInfoForLogging();
        OlapLoggers.SCHEDULER.warn(message);
        // Throwing out of the runnable is how this run info stops the job.
        throw new DorveFenSchedulerJobRunnableException(runnable, message);
    }

    // Handled only when the status is exactly INCREMENTAL_LOAD_DEACTIVATED; other statuses such as
    // LOADED fall through and return normally.
    if (this.status == GwtSchemaLoadStatus.INCREMENTAL_LOAD_DEACTIVATED)
    {
      if (jobDefinition.isContinueOnIncrLoadDeActivated()) return;
      String message = runnable.kind() + " task stopped on incr. load de-activated " + jobDefinition.getInfoForLogging();
      OlapLoggers.SCHEDULER.warn(message);
      throw new DorveFenSchedulerJobRunnableException(runnable, message);
    }

  }

  @Override
  public String toString()
  {
    // Adds the load status to the base text, so logs show how each past run ended.
    return super.toString() + " / " + this.status;
  }
}
