package rallemex.dorvefen.server.scheduler.runtime;

import org.jetbrains.annotations.Nullable;

/**
 * A past evaluation of an alert: whether it fired, or its error.
 */
public class DorveFenSchedulerAlertJobRunInfo extends DorveFenSchedulerJobRunInfo
{
  private final boolean alerted;
  @Nullable
  private final String error;

  /**
   * Only success and failure build this, so a run is either a result with no error or an error
   * that never counts as alerted.
   */
  private DorveFenSchedulerAlertJobRunInfo(long startTimeMs, @Nullable String requestUuid, boolean alerted, @Nullable String error)
  {
    super(startTimeMs, requestUuid);
    this.alerted = alerted;
    this.error = error;
  }

  public static DorveFenSchedulerAlertJobRunInfo success(long startTimeMs, @Nullable String requestUuid, boolean alerted)
  {
    return new DorveFenSchedulerAlertJobRunInfo(startTimeMs, requestUuid, alerted, null);
  }

  public static DorveFenSchedulerAlertJobRunInfo failure(long startTimeMs, @Nullable String requestUuid, String error)
  {
    // A failed evaluation is always recorded as not alerted.
    return new DorveFenSchedulerAlertJobRunInfo(startTimeMs, requestUuid, false, error);
  }

  public boolean isAlerted()
  {
    return alerted;
  }

  public boolean isOnError()
  {
    // Only a non-null error marks a failure.
    return error != null;
  }

  @Nullable
  public String getError()
  {
    return error;
  }

  @Override
  public String toString()
  {
    return super.toString() + " / " + (error != null ? "error : " + error : "alerted : " + alerted);
  }
}
