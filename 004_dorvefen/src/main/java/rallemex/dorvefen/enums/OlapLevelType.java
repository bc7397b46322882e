/*
 * Lists calendar and clock levels in order from the coarsest (year) to the finest (second). Each
 * level holds a short code, a display name, two Joda-Time member-name patterns and, for the three
 * day levels, a division name. The bodies of the constants supply the date arithmetic:
 * transformToValidDate truncates a timestamp to the start of its period, getNextDate steps one
 * period forward, toNextDate steps one period or by default one day, and getRelativeId gives a
 * position number for the date. parseShortName and parseList both resolve short codes through a
 * static map that is built lazily. Declaration order matters because isBefore compares ordinals.
 */
package rallemex.dorvefen.enums;

import rallemex.common.utils.CdStringUtils;

import jakarta.xml.bind.annotation.XmlEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@XmlEnum
public enum OlapLevelType {

    /**
     * The arguments are the short code, the display name, the pattern with its enclosing period
     * and the pattern alone; for this level getRelativeId is the full year number.
     */
    YEAR("Y", "Year", "yyyy", "yyyy") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusYears(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            return new LocalDateTime(begin.getYear(), 1, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusYears(1);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getYear();
        }
    },
    /**
     * In these patterns HH is not hour of day: getMemberNameFor replaces it with the half-year
     * number, 1 or 2, before Joda reads the pattern.
     */
    HALF_YEAR("HY", "Half-Year", "yyyy 'H'HH", "'H'HH") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(6);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Month 9 gives (9-1)/6 = 1, so the half starts in July (7); months 1 to 6 give 0 and
            // start in January.
            int startHY = (begin.getMonthOfYear() - 1) / 6 == 0 ? 1 : 7;
            return new LocalDateTime(begin.getYear(), startHY, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(6);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // The result is zero-based, 0 for January to June and 1 for July to December, unlike
            // the 1-based number printed in member names.
            return (date.getMonthOfYear() - 1) / 6 == 0 ? 0 : 1;
        }
    },
    /**
     * QQ is likewise replaced in getMemberNameFor by the quarter number, 1 to 4.
     */
    QUARTER("Q", "Quarter", "yyyy 'Q'QQ", "'Q'QQ") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(3);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Month 5 gives 5 - (4 % 3) = 4, so the quarter starts in April; months 4, 5 and 6 all
            // map to 4.
            int startQuarter = begin.getMonthOfYear() - (begin.getMonthOfYear() - 1) % 3;
            return new LocalDateTime(begin.getYear(), startQuarter, 1, 0, 0);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(3);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // Returns the first month of the quarter (1, 4, 7 or 10) rather than an index from 1
            // to 4.
            int startQuarter = date.getMonthOfYear() - (date.getMonthOfYear() - 1) % 3;
            return startQuarter;
        }
    },
    MONTH("M", "Month", "yyyy MMM", "MMM") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMonths(1);
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMonths(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), 1, 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getMonthOfYear();
        }
    },
    /**
     * In Joda xxxx is the week-based year, so days near the turn of the year print with the year
     * their week belongs to; week numbers repeat every year, which is why keyUniqueInLevel is
     * false here.
     */
    WEEK("W", "Week", "xxxx 'Week 'w", "'Week 'w") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(7);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Joda numbers Monday 1 to Sunday 7, so a Sunday steps back 6 days to Monday; the
            // rebuild then zeroes the time of day.
            LocalDateTime localDateTime = begin.minusDays(begin.getDayOfWeek() - 1);
            return new LocalDateTime(localDateTime.getYear(), localDateTime.getMonthOfYear(), localDateTime.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getWeekOfWeekyear();
        }

        @Override
        public boolean keyUniqueInLevel() {
            return false;
        }
    },
    /**
     * The three day levels step and truncate in the same way; they differ only in their relative
     * id and in the timeDivisionName passed as the fifth argument.
     */
    DAY("D", "Day", "d MMM yyyy", "EEEE", "dayOfWeek") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // Day of week from 1 for Monday to 7 for Sunday.
            return date.getDayOfWeek();
        }
    },
    DAY_MONTH("DM", "DayMonth", "d MMM yyyy", "'Day 'd", "dayOfMonth") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getDayOfMonth();
        }
    },
    DAY_YEAR("DY", "DayYear", "d MMM yyyy", "'Day 'D", "dayOfYear") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusDays(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), 0, 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // From 1 to 365, or 366 in a leap year.
            return date.getDayOfYear();
        }
    },
    HOUR("H", "Hour", "H' h'", "H' h'") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusHours(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Keeps the hour and zeroes the minutes; the five-argument constructor also leaves
            // seconds and millis at zero.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), 0);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getHourOfDay();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusHours(1);
        }
    },
    HALF_HOUR("HH", "Half-Hour", "H' h' mm", "mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(30);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Integer division truncates to the half hour: minute 47 gives 47 / 30 * 30 = 30, and
            // minute 29 gives 0.
            int minutes = begin.getMinuteOfHour() / 30 * 30;
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), minutes);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // 0 for the first half of the hour, 1 for the second.
            return date.getMinuteOfHour() / 30;
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(30);
        }
    },
    QUARTER_HOUR("QH", "Quarter-Hour", "H' h' mm", "mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(15);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Minute 47 gives 47 / 15 * 15 = 45.
            int minutes = begin.getMinuteOfHour() / 15 * 15;
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), minutes);
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            // Ranges from 0 to 3 within the hour.
            return date.getMinuteOfHour() / 15;
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(15);
        }
    },
    MINUTE("MM", "Minute", "H' h' mm", "mm") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusMinutes(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Drops the seconds and milliseconds.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), begin.getMinuteOfHour());
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getMinuteOfHour();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusMinutes(1);
        }
    },
    SECOND("S", "Second", "H' h' mm:ss", "ss") {
        @Override
        public LocalDateTime getNextDate(LocalDateTime begin) {
            return begin.plusSeconds(1);
        }

        @Override
        public LocalDateTime transformToValidDate(LocalDateTime begin) {
            // Drops only the milliseconds.
            return new LocalDateTime(begin.getYear(), begin.getMonthOfYear(), begin.getDayOfMonth(), begin.getHourOfDay(), begin.getMinuteOfHour(), begin.getSecondOfMinute());
        }

        @Override
        public int getRelativeId(LocalDateTime date) {
            return date.getSecondOfMinute();
        }

        @Override
        public LocalDateTime toNextDate(LocalDateTime end) {
            return end.plusSeconds(1);
        }
    };

    /**
     * initialize builds this on the first lookup, and later it is only read; null means it has not
     * been built yet.
     */
    private static HashMap<String, OlapLevelType> shortNames = null;

    private final String shortName;
    private final String name;
    private final String defaultNameFormat;
    private final String absoluteDefaultNameFormat;
    /**
     * Only DAY, DAY_MONTH and DAY_YEAR set this; it is null for every other level.
     */
    @Nullable
    private final String timeDivisionName;

    OlapLevelType(String shortName, String name, String defaultNameFormat, String absoluteDefaultNameFormat) {
        // Levels without a division name delegate here, passing null.
        this(shortName, name, defaultNameFormat, absoluteDefaultNameFormat, null);
    }

    OlapLevelType(String shortName, String name, String defaultNameFormat, String absoluteDefaultNameFormat, String timeDivisionName) {
        this.shortName = shortName;
        this.name = name;
        this.defaultNameFormat = defaultNameFormat;
        this.absoluteDefaultNameFormat = absoluteDefaultNameFormat;
        this.timeDivisionName = timeDivisionName;
    }

    @Nullable
    public static OlapLevelType parseShortName(String shortName) {
        // Builds the map on first use; later calls reuse the existing map.
        if (shortNames == null) {
            initialize(shortName);
        }

        // Returns null for an unknown code, such as an empty string; matching is exact and
        // case-sensitive, as HashMap compares whole strings.
        return shortNames.get(shortName);
    }

    public synchronized static void initialize(String shortName) {
        // Maps each constant's short code, for example "QH" to QUARTER_HOUR; calling it again
        // rebuilds the same mapping.
        HashMap<String, OlapLevelType> map = new HashMap<>();
        for (OlapLevelType type : values()) {
            map.put(type.shortName, type);
        }
        shortNames = map;
    }

    public String getName() {
        return name;
    }

    public String getMemberNameDefaultFormat(boolean absoluteNameFormat) {
        // true returns the pattern without the enclosing period, so MONTH gives MMM instead of
        // yyyy MMM; HOUR returns the same pattern either way.
        return absoluteNameFormat ? absoluteDefaultNameFormat : defaultNameFormat;
    }

    public String getMemberNameFor(String levelNameFormat, Locale levelNameLocale, LocalDateTime date) {
        // Both numbers are 1-based: month 9 gives half-year 1 + 8/6 = 2 and quarter 8/3 + 1 = 3.
        int halfYear = 1 + ((date.getMonthOfYear() - 1) / 6);
        int quarter = ((date.getMonthOfYear() - 1) / 3) + 1;
        // Once HH and QQ are replaced by digits, Joda prints those digits as literal text: for a
        // date in May, 'Q'QQ becomes 'Q'2 and prints Q2, and any HH that is replaced no longer
        // reads as hour of day.
        levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, "HH", Integer.toString(halfYear));
        levelNameFormat = CdStringUtils.replaceAllNotInSimpleQuote(levelNameFormat, "QQ", Integer.toString(quarter));
        // The locale decides text such as month names (MMM) and weekday names (EEEE).
        DateTimeFormatter format = DateTimeFormat.forPattern(levelNameFormat).withLocale(levelNameLocale);
        return format.print(date);
    }

    /**
     * Each constant steps by its own period, for example seven days for WEEK and one day for each
     * day level.
     */
    public abstract LocalDateTime getNextDate(LocalDateTime begin);

    /**
     * The result is the start of the period that contains the input, with finer fields cleared, so
     * applying it a second time returns the same value.
     */
    public abstract LocalDateTime transformToValidDate(LocalDateTime begin);

    public boolean isBefore(OlapLevelType levelType) {
        // Depends on declaration order with the coarsest level first: YEAR.isBefore(MONTH) is
        // true, and a level is never before itself.
        return this.ordinal() < levelType.ordinal();
    }

    /**
     * The range differs by level: the year number, 0 or 1 for the halves, the first month of the
     * quarter, 1 to 12 for months, and so on.
     */
    public abstract int getRelativeId(LocalDateTime date);

    public boolean hasTimeInformation() {
        // True exactly for the levels whose truncation keeps the hour of day.
        switch (this) {
            case HOUR:
            case HALF_HOUR:
            case QUARTER_HOUR:
            case MINUTE:
            case SECOND:
                return true;
            default:
                return false;
        }
    }

    public boolean keyUniqueInLevel() {
        // Only WEEK overrides this to return false.
        return true;
    }

    public LocalDateTime toNextDate(LocalDateTime end) {
        // WEEK, DAY, DAY_MONTH and DAY_YEAR do not override this one-day step, so for WEEK it
        // differs from the seven days of getNextDate.
        return end.plusDays(1);
    }

    @Nullable
    public String getTimeDivisionName() {
        return timeDivisionName;
    }

    public static List<OlapLevelType> parseList(String enums, String separator) {
        // A null input gives an empty immutable list instead of an error.
        if (enums == null) {
            return Collections.emptyList();
        }

        // Splits on single spaces after trimming, so "Y M D" gives YEAR, MONTH, DAY; two adjacent
        // spaces produce an empty token.
        String[] enumAr = enums.trim().split(" ");

        return Arrays.stream(enumAr).map(shortName -> {
            OlapLevelType level = parseShortName(shortName);
            if (level == null) {
                // An unknown or empty token stops the whole parse, and the token itself becomes
                // the exception message.
                throw new RuntimeException(shortName);
            }
            return level;
        }).collect(Collectors.toList());
    }

}
