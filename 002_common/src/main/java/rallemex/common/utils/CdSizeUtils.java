/*
 * Formats byte counts as short strings with binary units from B to EB. format keeps raw values up
 * to 9999 before scaling and varies decimals by magnitude, formatEx scales at 1024 with grouping
 * and a padded unit, and formatEx_ returns the number and the unit separately.
 */
package rallemex.common.utils;

import rallemex.common.exception.CdRuntimeException;

import java.util.Locale;

public abstract class CdSizeUtils {


    private static final String[] COMPUTER_UNITS = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    public static String format(double res) {
        return format(Locale.ENGLISH, res);
    }

    public static String format(Locale locale, double res) {
        int curUnit = 0;
        // Scaling starts only at 10000, so 5000 gives "5000B" and 20000 gives 19.53 and "19.5KB";
        // negative values are never scaled.
        while (res >= 10000) {
            res /= 1024;
            curUnit++;
        }

        if (curUnit >= COMPUTER_UNITS.length) {
            throw new CdRuntimeException("Cannot convert (unit=2^3*" + curUnit + ")");
        }

        if (res < 10.0) {
            return String.format(locale, "%.2f%s", res, COMPUTER_UNITS[curUnit]);
        }
        // The +0.05 sends values that would print as "100.0" to the integer form, so 99.96 gives
        // "100" rather than "100.0".
        if (res + 0.05 < 100.0) {
            return String.format(locale, "%.1f%s", res, COMPUTER_UNITS[curUnit]);
        }
        return String.format(locale, "%d%s", (Math.round(res)), COMPUTER_UNITS[curUnit]);

    }

    public static String format(long value, long formerValue) {
        String res = format(value);
        // A negative formerValue means there is no earlier value; otherwise the delta is appended,
        // so 1500 after 1000 gives "1500B(+500B)".
        return formerValue < 0 ? res : res + "(+" + format(value - formerValue) + ")";
    }


    public static String formatEx(Locale locale, double res) {
        int curUnit = 0;
        while (res >= 1024) {
            res /= 1024;
            curUnit++;
        }

        if (curUnit >= COMPUTER_UNITS.length) {
            throw new CdRuntimeException("Cannot convert (unit=2^3*" + curUnit + ")");
        }

        // 1536 gives 1.5, printed as "1.5 KB"; %2s pads "B" to " B" so the units line up.
        return String.format(locale, "%,.1f %2s", res, COMPUTER_UNITS[curUnit]);

    }

    public static String[] formatEx_(Locale locale, double res) {
        int curUnit = 0;
        while (res >= 1024) {
            res /= 1024;
            curUnit++;
        }

        if (curUnit >= COMPUTER_UNITS.length) {
            throw new CdRuntimeException("Cannot convert (unit=2^3*" + curUnit + ")");
        }

        return new String[]{String.format(locale, "%,.1f", res), COMPUTER_UNITS[curUnit]};

    }


}
