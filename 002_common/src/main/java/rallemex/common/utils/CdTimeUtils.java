package rallemex.common.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public abstract class CdTimeUtils {

    private static final Pattern ISO_JS_DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*");

    /**
     * E.g. "2d 3h 4m 5s 6ms", "45s 120ms", "12ms".
     */
    public static String formatMillis(final long millis) {
        return formatMillis(null, " ", millis);
    }

    /**
     * The units (d, h, m, s, ms) from the first non zero one, joined with the separator and
     * prefixed when a prefix is given.
     */
    public static String formatMillis(@Nullable final String prefix, final String separator, final long millis) {
        final long abs = Math.abs(millis);
        // E.g. 93_784_005 gives "1d 2h 3m 4s 5ms".
        final long[] values = {abs / 86_400_000L, (abs / 3_600_000L) % 24, (abs / 60_000L) % 60, (abs / 1000L) % 60, abs % 1000};
        final String[] units = {"d", "h", "m", "s", "ms"};
        final List<String> parts = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Zeros after the first non-zero unit are kept (3_600_005 gives "1h 0m 0s 5ms"). The
            // last test makes 0 give "0ms".
            if (values[i] != 0 || !parts.isEmpty() || i == values.length - 1) {
                parts.add(values[i] + units[i]);
            }
        }
        // The sign is put once, before the first unit, since the values come from the absolute
        // value.
        return (prefix != null ? prefix : "") + (millis < 0 ? "-" : "") + String.join(separator, parts);
    }

    /**
     * The time elapsed since startMS (a System.currentTimeMillis() value).
     */
    public static String formatMillisEx(final long startMS) {
        return formatMillis(System.currentTimeMillis() - startMS);
    }

    /**
     * Milliseconds only, e.g. "1234 ms".
     */
    public static String formatMillisA(final long millis) {
        return millis + " ms";
    }

    public static String formatNanos(final long nanos) {
        if (Math.abs(nanos) < 1_000_000L) {
            // Below 1 ms the result is in truncated microseconds (999_999 gives "999us"). Above
            // that it is truncated to whole milliseconds.
            return (nanos / 1000) + "us";
        }
        return formatMillis(nanos / 1_000_000L);
    }

    /**
     * The time elapsed since startNS (a System.nanoTime() value).
     */
    public static String formatNanosEx(final long startNS) {
        return formatNanos(System.nanoTime() - startNS);
    }

    /**
     * ISO 8601 in UTC, e.g. 2024-01-31T12:34:56.789Z (readable by javascript Date).
     */
    public static String formatServerTimeForJavascript(final Date date) {
        // Instant.toString prints the fraction digits only when they are not zero.
        return date.toInstant().toString();
    }

    /**
     * The server local time, e.g. 2024-01-31 12:34:56.
     */
    public static String formatServerTimeForRequest(final Date date) {
        // A new instance per call, because SimpleDateFormat keeps mutable state.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * A quick check before parsing: yyyy-MM-ddTHH:mm...
     */
    public static boolean mightbeISOJsDate(@Nullable final String value) {
        // Checks only the shape: out-of-range digits, such as month 13, still match.
        return value != null && ISO_JS_DATE.matcher(value).matches();
    }

    /**
     * An instant, a zoned/offset date-time, a local date-time (server time zone) or a local date.
     */
    public static Date asDate(final TemporalAccessor temporal) {
        // Tested first so that a zoned or offset value keeps its own offset, not the server's.
        if (temporal.isSupported(ChronoField.INSTANT_SECONDS)) {
            return Date.from(Instant.from(temporal));
        }
        if (temporal.isSupported(ChronoField.HOUR_OF_DAY)) {
            return Date.from(LocalDateTime.from(temporal).atZone(ZoneId.systemDefault()).toInstant());
        }
        // A value with neither an instant nor an hour must hold a date, else LocalDate.from throws
        // DateTimeException.
        return Date.from(LocalDate.from(temporal).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
