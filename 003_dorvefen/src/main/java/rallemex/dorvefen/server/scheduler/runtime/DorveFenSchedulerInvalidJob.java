/*
 * Represents a job definition that could not be scheduled, holding that definition and a private
 * list of the errors found for it. Every status query gives a fixed answer: the job is done,
 * disabled and on error, is bound to no future, loads no schema, and has no next time and no
 * latest request. Code that walks the scheduler's jobs can therefore handle it like any other job
 * and read its problems through getErrors. Only the definition's trigger and UUID are read from
 * outside this object.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.jetbrains.annotations.Nullable;

/**
 * A job that could not be scheduled; it only carries its definition and errors.
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class DorveFenSchedulerInvalidJob extends DorveFenSchedulerJob
{
  private final DorveFenSchedulerJobDefinition definition;
  /**
   * Filled only by the constructors and never cleared, so its contents are fixed once construction
   * ends.
   */
  private final List<OlapContextualError> errors = new ArrayList<>();

  public DorveFenSchedulerInvalidJob(DorveFenSchedulerJobDefinition definition, List<? extends OlapContextualError> errors)
  {
    this.definition = definition;
    // Copies each element into this object's own list, so later changes to the caller's list are
    // not seen here; duplicates are kept.
    for (OlapContextualError error : errors) this.errors.add(error);
  }

  public DorveFenSchedulerInvalidJob(DorveFenSchedulerJobDefinition definition, OlapContextualError error)
  {
    this.definition = definition;
    this.errors.add(error);
  }

  @Override
  public void cancel()
  {
  }

  @Override
  public boolean isDone()
  {
    // A job that never runs counts as already finished.
    return true;
  }

  @Override
  public DorveFenSchedulerJobDefinition getDefinition()
  {
    return definition;
  }

  @Override
  public boolean isEnabled()
  {
    return false;
  }

  @Override
  public DorveFenSchedulerTriggerDefinition getTrigger()
  {
    // Taken straight from the definition, because no trigger was ever built or bound for this job.
    return definition.getTrigger();
  }

  @Override
  public boolean isBoundTo(ScheduledFuture<?> future)
  {
    return false;
  }

  @Override
  public String getScheduledInfoForLogging()
  {
    // Logs only the definition UUID, since there is no trigger state to describe.
    return definition.getUuid();
  }

  @Override
  public boolean isForDefinition(String definitionUuid)
  {
    // Compares the definition's UUID with the argument using equals, so a null argument simply
    // gives false.
    return definition.getUuid().equals(definitionUuid);
  }

  @Override
  public boolean isForLoadSchema(File backups, File factory)
  {
    return false;
  }

  @Override
  public String getNextScheduledTime()
  {
    // An empty string rather than null marks that there is no next time, for both logging and the
    // UI.
    return "";
  }

  @Override
  public String getNextScheduledTimeForUI(CdBabylonService babylon)
  {
    return "";
  }

  @Override
  public @Nullable String getLatestRequestUuid()
  {
    // No run ever happens, so there is never a request UUID.
    return null;
  }

  @Override
  public boolean isOnError()
  {
    // Always true, which is what tells this job apart from the valid and on-data-changed jobs.
    return true;
  }

  @Override
  public List<OlapContextualError> getErrors()
  {
    // Returns the internal list itself rather than a copy, so a caller that changes it changes
    // what later calls see.
    return this.errors;
  }
}
