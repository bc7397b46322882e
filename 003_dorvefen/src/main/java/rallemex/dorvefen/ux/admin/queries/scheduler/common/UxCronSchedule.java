package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

/**
 * The next fire times of a cron expression (or the message telling why there are none).
 */
@SuppressWarnings("unused")
public class UxCronSchedule extends UxActionResult {

  /**
   * Held as given, not copied; this class exposes no accessor for it.
   */
  private final List<String> schedule;

  public UxCronSchedule(List<String> schedule) {
    this.schedule = schedule;
  }
}
