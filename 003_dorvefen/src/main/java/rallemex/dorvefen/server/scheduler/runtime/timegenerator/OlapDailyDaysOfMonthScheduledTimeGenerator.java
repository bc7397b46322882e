/*
 * Computes the next run time for a daily trigger limited to chosen days of the month, where
 * positive days count from the start of the month and negative days from its end. The constructor
 * turns the configured days into sorted zero-based offsets. generateNextTimeMS asks
 * nextDailySchedule, which builds one month's candidate times at a time, from the current month up
 * to twelve months ahead, and returns the first one not before now. isTerminated is always false,
 * so the generator never ends.
 */
package rallemex.dorvefen.server.scheduler.runtime.timegenerator;

import rallemex.dorvefen.olap.executor.OlapScheduledTimeGenerator;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class OlapDailyDaysOfMonthScheduledTimeGenerator
        implements OlapScheduledTimeGenerator {
    //-----------------------------------
    // Instance members
    //-----------------------------------

    private final boolean runOnStartup;
    private final int dayHour;
    private final int dayMinute;
    /**
     * Zero-based offsets from the first of the month: day 1 becomes 0 and day 15 becomes 14.
     */
    private final int[] sDaysOfMonthPOS;
    /**
     * Zero-based offsets back from the last day of the month: -1 becomes 0 (the last day) and -3
     * becomes 2.
     */
    private final int[] sDaysOfMonthNEG;

    //-----------------------------------
    // Constructor(s)
    //-----------------------------------

    public OlapDailyDaysOfMonthScheduledTimeGenerator(final DorveFenSchedulerDailyTriggerDefinition trigger) {
        this(
                trigger.isRunOnStartup(),
                trigger.getValidatedTimeHour(), trigger.getValidatedTimeMinute(),
                trigger.getValidatedDaysOfMonth()
        );
    }

    public OlapDailyDaysOfMonthScheduledTimeGenerator(
            final boolean runOnStartup,
            final int dayHour,
            final int dayMinute,
            final List<Integer> daysOfMonth) {

        this.runOnStartup = runOnStartup;
        this.dayHour = dayHour;
        this.dayMinute = dayMinute;

        // An empty list would give empty candidate arrays, so nextDailySchedule could never return
        // a time.
        if (daysOfMonth.isEmpty()) {
            throw new RuntimeException("internal error: unexpected empty days of month");
        }

        // --
        // evaluate days of month (positives and negatives)
        // --

        final List<Integer> positives = new ArrayList<Integer>();
        final List<Integer> negatives = new ArrayList<Integer>();

        for (int dayOfMonth : daysOfMonth) {
            // Zero is rejected because it would fall into the negative branch as offset -1, one
            // day past the month's end.
            if (dayOfMonth == 0) {
                throw new RuntimeException("internal error: unexpected day of month value (0)");
            }
            if (dayOfMonth > 0) {
                positives.add(dayOfMonth - 1);
            } else {
                negatives.add(-dayOfMonth - 1);
            }
        }

        Collections.sort(positives);
        Collections.sort(negatives);

        sDaysOfMonthPOS = new int[positives.size()];
        sDaysOfMonthNEG = new int[negatives.size()];

        for (int ii = 0; ii < positives.size(); ++ii) {
            sDaysOfMonthPOS[ii] = positives.get(ii);
        }

        for (int ii = 0; ii < negatives.size(); ++ii) {
            sDaysOfMonthNEG[ii] = negatives.get(ii);
        }
    }

    //-----------------------------------
    // Class implementation : OlapScheduledTimeGenerator
    //-----------------------------------

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public long generateNextTimeMS(
            final int runCount,
            final boolean startup,
            final long nowMS) {
        final long scheduleMS = nextDailySchedule(nowMS);
        if (scheduleMS < nowMS) {
            throw new RuntimeException("internal error: inconsistent scheduler (daily w/ days of month - next time)");
        }
        // On startup with runOnStartup set, the job runs at once unless its next slot is today.
        // For example, at 08:00 on the 10th with days [10] at 09:00, 09:00 is returned; with days
        // [15], now is returned.
        if (startup && runOnStartup && !isToday(nowMS, scheduleMS)) {
            return nowMS;
        }
        return scheduleMS;
    }

    //-----------------------------------
    // Internal helpers
    //-----------------------------------

    private long nextDailySchedule(
            final long nowMS) {

        // One calendar, in the default time zone, is reused by every generateSchedule call;
        // generateSchedule resets it before building each candidate.
        final Calendar calendar = GregorianCalendar.getInstance();

        // Loop 0 is the current month, so 13 monthly batches are tried, the current month plus
        // twelve more.
        int count = 0;
        do {
            final long[] sDaysOfMonth = generateSchedule(nowMS, count, calendar);

            for (long sDayOfMonth : sDaysOfMonth) {
                if (sDayOfMonth >= nowMS) {
                    return sDayOfMonth;
                }
            }
        } while (++count <= 12);

        throw new RuntimeException("internal error: inconsistent scheduler usage");
    }

    private long[] generateSchedule(
            final long nowMS,
            final int loop,
            final Calendar calendar) {

        final long[] scheduleMS = new long[sDaysOfMonthPOS.length + sDaysOfMonthNEG.length];
        int pos = 0;

        for (int ii = 0; ii < sDaysOfMonthPOS.length; ++ii) {
            calendar.setTimeInMillis(nowMS);
            // The day is set to 1 before months are added, so adding a month never clamps a late
            // day, as it would when going from 31 January to February.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, dayHour);
            calendar.set(Calendar.MINUTE, dayMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MONTH, loop);
            // An offset longer than the month carries into the next month: day 31 in April gives 1
            // May.
            calendar.add(Calendar.DAY_OF_MONTH, sDaysOfMonthPOS[ii]);
            scheduleMS[pos++] = calendar.getTimeInMillis();
        }

        for (int ii = 0; ii < sDaysOfMonthNEG.length; ++ii) {
            calendar.setTimeInMillis(nowMS);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, dayHour);
            calendar.set(Calendar.MINUTE, dayMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MONTH, loop);
            // last day of the target month, then count backwards
            final int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, days);
            // For example, -3 in a 28-day February gives 28 - 2 = the 26th.
            calendar.add(Calendar.DAY_OF_MONTH, -sDaysOfMonthNEG[ii]);
            scheduleMS[pos++] = calendar.getTimeInMillis();
        }

        // Sorting merges the positive and negative candidates, so the caller's scan returns the
        // earliest one at or after now.
        Arrays.sort(scheduleMS);

        return scheduleMS;
    }

    private boolean isToday(
            final long nowMS,
            final long scheduleMS) {

        // Two instants are the same day when both the year and the day of year match in the
        // default time zone.
        final Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTimeInMillis(nowMS);
        final int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        final int nowYear = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(scheduleMS);
        final int scheduleDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        final int scheduleYear = calendar.get(Calendar.YEAR);

        return (
                (nowDayOfYear == scheduleDayOfYear) &&
                        (nowYear == scheduleYear)
        );
    }
}
