package rallemex.dorvefen.ux.admin.queries.scheduler.common;

/**
 * The state of a scheduled job: not scheduled, waiting for its next run, or without further run.
 */
public enum UxScheduledJobStatus {
  /**
   * Not scheduled: no next run.
   */
  DISABLED,
  ENABLED,
  /**
   * No further run will happen.
   */
  DONE,
}
