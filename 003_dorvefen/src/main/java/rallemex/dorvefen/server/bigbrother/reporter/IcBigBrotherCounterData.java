package rallemex.dorvefen.server.bigbrother.reporter;

import org.joda.time.LocalDateTime;

import java.util.Locale;

/**
 * One sample (min/max/avg over a reporting window) of a counter of the monitoring.
 */
public class IcBigBrotherCounterData {

  private final int beanIdx;
  private final LocalDateTime time;
  private final double min;
  private final double max;
  private final double avg;
  private final long count;

  public IcBigBrotherCounterData(int beanIdx, LocalDateTime time, double min, double max, double avg, long count) {
    this.beanIdx = beanIdx;
    this.time = time;
    this.min = min;
    this.max = max;
    this.avg = avg;
    this.count = count;
  }

  /**
   * The row of the time table: year, monthKey, month, day, hour, 15minutes, dateTime, dateTimeKey,
   * dayofWeek, dayofWeekKey, hourofWeek, hourofWeekKey.
   */
  public Comparable[] createTimeValues() {
    // Minutes rounded down to a quarter hour, seconds and millis cleared: 10:37:42.5 becomes
    // 10:30:00.000.
    final LocalDateTime quarter = time.withMinuteOfHour((time.getMinuteOfHour() / 15) * 15).withSecondOfMinute(0).withMillisOfSecond(0);
    final String month = time.toString("yyyy-MM", Locale.ENGLISH);
    final String day = time.toString("yyyy-MM-dd", Locale.ENGLISH);
    final String hour = time.toString("yyyy-MM-dd HH", Locale.ENGLISH);
    final String minutes15 = quarter.toString("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    final int dayOfWeek = time.getDayOfWeek();
    // Joda days run Monday 1 to Sunday 7, so hourofWeekKey spans 0..167, e.g. Tuesday 10h gives
    // 34. toDate() uses the JVM default time zone.
    return new Comparable[]{
        time.getYear(),
        time.withDayOfMonth(1).withMillisOfDay(0).toDate(),
        month,
        day,
        hour,
        minutes15,
        time.toDate(),
        quarter.toDate(),
        time.dayOfWeek().getAsText(Locale.ENGLISH),
        dayOfWeek,
        time.dayOfWeek().getAsShortText(Locale.ENGLISH) + " " + time.toString("HH", Locale.ENGLISH),
        (dayOfWeek - 1) * 24 + time.getHourOfDay()
    };
  }

  /**
   * The row of the counters fact table: beanIdx, hour, dateTimeKey, min, max, avg, count (hour and
   * dateTimeKey taken from the time row).
   */
  public Comparable[] createCounterValues(Comparable[] timeValues) {
    // Indices 4 and 7 are hour and dateTimeKey of createTimeValues(); reordering the time row
    // breaks this.
    return new Comparable[]{beanIdx, timeValues[4], timeValues[7], min, max, avg, count};
  }
}
