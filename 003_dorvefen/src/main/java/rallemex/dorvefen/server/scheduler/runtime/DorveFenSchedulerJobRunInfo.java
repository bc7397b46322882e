package rallemex.dorvefen.server.scheduler.runtime;

import org.jetbrains.annotations.Nullable;

/**
 * A past run of a scheduled job.
 */
public class DorveFenSchedulerJobRunInfo
{
  private final long startTimeMs;
  /**
   * End time is the moment of construction, so build the record only once the run is done.
   */
  private final long endTimeMs = System.currentTimeMillis();
  @Nullable
  private final String requestUuid;

  public DorveFenSchedulerJobRunInfo(long startTimeMs, @Nullable String requestUuid)
  {
    this.startTimeMs = startTimeMs;
    this.requestUuid = requestUuid;
  }

  @Nullable
  public String getRequestUuid()
  {
    return requestUuid;
  }

  /**
   * Called once the run is recorded; throws to stop the job (e.g. on error).
   */
  public void onBusinessLogicCompleted(DorveFenSchedulerJobRunnable runnable)
  {
  }

  @Override
  public String toString()
  {
    return "[" + requestUuid + "] " + (endTimeMs - startTimeMs) + " ms";
  }
}
