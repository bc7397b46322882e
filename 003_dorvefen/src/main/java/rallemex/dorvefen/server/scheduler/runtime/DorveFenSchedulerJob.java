package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Common view over valid, invalid and on-data-changed jobs so the scheduler can list, match and
 * cancel them alike.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public abstract class DorveFenSchedulerJob
{
  // ###########################
  // # Cancelling
  // ###########################

  public abstract void cancel();

  /**
   * Never null in the subclasses shown: each keeps or derives the definition it was built from.
   */
  public abstract DorveFenSchedulerJobDefinition getDefinition();

  // ###########################
  // # Status
  // ###########################

  /** Scheduled job may not be cancelled but may be "done" when associated future is done. */
  public abstract boolean isDone();

  /** Is the job active ? */
  public abstract boolean isEnabled();

  /** Returns the trigger definition to trigger this job. */
  public abstract DorveFenSchedulerTriggerDefinition getTrigger();

  /** Is this job bound to the given future ? */
  public abstract boolean isBoundTo(ScheduledFuture<?> future);

  // ###########################
  // # Associated definition
  // ###########################

  /** Returns a description of this scheduled job for logging. */
  public abstract String getScheduledInfoForLogging();

  /** Does this job may/will use given definition ? */
  public boolean isForDefinition(DorveFenSchedulerJobDefinition definition)
  {
    // Matching is by UUID only, so two definition objects with the same UUID count as the same
    // definition.
    return isForDefinition(definition.getUuid());
  }

  /** Does this job may/will use given definition ? */
  public abstract boolean isForDefinition(String definitionUuid);

  /** Is this job loading one of the two given schema ? */
  public abstract boolean isForLoadSchema(File backups, File factory);

  /** Returns the next scheduled time in MS, BEWARE: may be -1 when there's no information available. */
  public long getNextScheduledTimeMS()
  {
    // Default for jobs without a timed future; only the future-backed job overrides it with an
    // absolute epoch time.
    return -1;
  }

  /** Returns the next scheduled time. */
  public abstract String getNextScheduledTime();

  /**
   * Same information as getNextScheduledTime but with labels translated through the given service.
   */
  public abstract String getNextScheduledTimeForUI(CdBabylonService babylon);

  // ###########################
  // # Latest request
  // ###########################

  /** Returns the UUID of the latest request handled by this job. */
  public abstract @Nullable String getLatestRequestUuid();

  // ###########################
  // # Contextual problem
  // ###########################

  /** Is this job on error ? */
  public abstract boolean isOnError();

  /**
   * Null by default; only jobs that keep a run history can report a load status.
   */
  public @Nullable GwtSchemaLoadStatus getLatestLoadStatus()
  {
    return null;
  }

  /** If not empty, is non-null, is an invalid job. */
  public abstract List<OlapContextualError> getErrors();
}
