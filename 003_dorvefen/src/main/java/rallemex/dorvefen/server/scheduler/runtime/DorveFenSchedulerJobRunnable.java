/*
 * Wraps a job's business logic as a Runnable for an executor: each run logs a start line, calls
 * the business logic with the engine, and stores the returned run info. Up to 32 run infos are
 * kept newest first in a list guarded by its own lock, because the executor thread writes it while
 * other threads read the latest request UUID or load status. After the run info is stored, the run
 * info itself decides whether the job continues (see onBusinessLogicCompleted). A runtime
 * exception is logged and rethrown wrapped with this runnable.
 */
package rallemex.dorvefen.server.scheduler.runtime;

import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtSchemaLoadStatus;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;

import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

/**
 * Defines the minimum to run a scheduler job.
 */
public class DorveFenSchedulerJobRunnable implements Runnable
{
  /**
   * Upper bound on stored runs; for example, storing a 33rd run drops the oldest one.
   */
  public static final int MAX_HISTORICAL_RUN_COUNT = 32;

  private final DorveFenEngine engine;
  private final @Nullable OlapTenant tenant;
  private final DorveFenSchedulerJobBusinessLogic businessLogic;
  /**
   * Newest run at the head; read and written only while synchronized on this list.
   */
  private final LinkedList<DorveFenSchedulerJobRunInfo> validRuns = new LinkedList<>();

  public DorveFenSchedulerJobRunnable(DorveFenEngine engine, @Nullable OlapTenant tenant, DorveFenSchedulerJobBusinessLogic businessLogic)
  {
    this.engine = engine;
    this.tenant = tenant;
    this.businessLogic = businessLogic;
  }

  public DorveFenSchedulerKind kind()
  {
    return this.businessLogic.kind();
  }

  public @Nullable OlapTenant getTenant()
  {
    return this.tenant;
  }

  public DorveFenSchedulerJobDefinition getJobDefinition()
  {
    return this.businessLogic.getJobDefinition();
  }

  public DorveFenSchedulerJobBusinessLogic getBusinessLogic()
  {
    return this.businessLogic;
  }

  @Override
  public void run()
  {
    try
    {
      OlapLoggers.SCHEDULER.info(this.kind().logName() + " running : " + getJobDefinition().getInfoForLogging());
      // A run info is stored only when this returns normally; a thrown exception leaves the
      // history unchanged.
      DorveFenSchedulerJobRunInfo run = businessLogic.run(engine);
      synchronized (validRuns)
      {
        // Adding at the head and trimming at the tail keeps the most recent runs and caps the size
        // at the limit.
        validRuns.addFirst(run);
        while (validRuns.size() > MAX_HISTORICAL_RUN_COUNT) validRuns.removeLast();
      }
      // Runs outside the lock, so the run is already visible to readers before this check runs and
      // possibly throws.
      run.onBusinessLogicCompleted(this);
    }
    catch (RuntimeException unexpected)
    {
      String message = this.kind().logName() + " task failed " + getJobDefinition().getInfoForLogging();
      OlapLoggers.SCHEDULER.warn(message, unexpected);
      // Propagates the failure to the executor, wrapped with this runnable so it can be traced
      // back to the job.
      throw new DorveFenSchedulerJobRunnableException(this, unexpected);
    }
  }

  /** Returns the UUID of the latest run for the scheduler job. */
  public @Nullable String getLatestRequestUuid()
  {
    // Defensive checking if no previous run
    synchronized (validRuns)
    {
      // Before the first successful run there is no history, so null is returned.
      if (validRuns.isEmpty()) return null;
      DorveFenSchedulerJobRunInfo run = validRuns.getFirst();
      return run.getRequestUuid();
    }
  }

  /** Returns the load status of the latest run when it was a load schema run. */
  public @Nullable GwtSchemaLoadStatus getLatestLoadStatus()
  {
    // Defensive checking if no previous run
    synchronized (validRuns)
    {
      if (validRuns.isEmpty()) return null;
      DorveFenSchedulerJobRunInfo run = validRuns.getFirst();
      // Only load-schema runs carry a status; for any other kind of latest run the answer is null.
      if (run instanceof DorveFenSchedulerLoadSchemaJobRunInfo runL)
      {
        return runL.getStatus();
      }
      return null;
    }
  }

  @Override
  public String toString()
  {
    // Same text as the definition's logging info, so log lines name the job by its definition.
    return getJobDefinition().getInfoForLogging();
  }
}
