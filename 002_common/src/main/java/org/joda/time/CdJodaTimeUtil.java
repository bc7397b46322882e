package org.joda.time;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.chrono.ISOChronology;

/**
 * Joda-Time helpers of the project. It lives in the Joda package to read the local millis of the
 * partials (protected there): dates and date-times are stored as their millis (resp. days) in the
 * ISO chronology at UTC, so no time zone takes part.
 */
public final class CdJodaTimeUtil {

    private static final long MILLIS_PER_DAY = DateTimeConstants.MILLIS_PER_DAY;

    private CdJodaTimeUtil() {
    }

    /**
     * The ids of the time zones, sorted.
     */
    public static List<String> availableIDs() {
        final List<String> ids = new ArrayList<>(DateTimeZone.getAvailableIDs());
        ids.sort(null);
        return ids;
    }

    public static <T extends ReadablePartial> T min(final T a, final T b) {
        return a.compareTo(b) <= 0 ? a : b;
    }

    public static <T extends ReadablePartial> T max(final T a, final T b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    /**
     * True when the bucket [bucketStart, bucketEnd) overlaps the range [start, end).
     */
    public static boolean isInBound(final LocalDateTime start, final LocalDateTime end, final LocalDateTime bucketStart, final LocalDateTime bucketEnd) {
        return bucketStart.isBefore(end) && bucketEnd.isAfter(start);
    }

    public static long toDefaultChronologyMillis(final LocalDateTime dateTime) {
        return dateTime.getChronology().withUTC() == ISOChronology.getInstanceUTC()
                ? dateTime.getLocalMillis()
                : new LocalDateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), dateTime.getHourOfDay(),
                dateTime.getMinuteOfHour(), dateTime.getSecondOfMinute(), dateTime.getMillisOfSecond(), ISOChronology.getInstanceUTC()).getLocalMillis();
    }

    public static LocalDateTime toDefaultChronologyDateTime(final long millis) {
        return new LocalDateTime(millis, ISOChronology.getInstanceUTC());
    }

    public static int toDefaultChronologyDays(final LocalDate date) {
        final long millis = date.getChronology().withUTC() == ISOChronology.getInstanceUTC()
                ? date.getLocalMillis()
                : new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), ISOChronology.getInstanceUTC()).getLocalMillis();
        return (int) Math.floorDiv(millis, MILLIS_PER_DAY);
    }

    public static LocalDate toDefaultChronologyDate(final int days) {
        return new LocalDate(days * MILLIS_PER_DAY, ISOChronology.getInstanceUTC());
    }

    /**
     * The date of the millis of a date-time (its time dropped).
     */
    public static LocalDate toDefaultChronologyDate(final long millis) {
        return new LocalDate(millis, ISOChronology.getInstanceUTC());
    }

    public static LocalDate toDate(final java.time.LocalDate date) {
        return new LocalDate(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), ISOChronology.getInstanceUTC());
    }

    public static LocalDate toDate(final java.time.LocalDateTime dateTime) {
        return toDate(dateTime.toLocalDate());
    }

    public static LocalDateTime toDateTime(final java.time.LocalDateTime dateTime) {
        return new LocalDateTime(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(), dateTime.getHour(),
                dateTime.getMinute(), dateTime.getSecond(), dateTime.getNano() / 1_000_000, ISOChronology.getInstanceUTC());
    }

    public static LocalDateTime toDateTime(final java.time.LocalDate date) {
        return new LocalDateTime(date.getYear(), date.getMonthValue(), date.getDayOfMonth(), 0, 0, 0, 0, ISOChronology.getInstanceUTC());
    }
}
