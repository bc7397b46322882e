/*
 * Time-granularity subtypes for a tidy table member column, with a converter from OlapLevelType
 * that returns the same-named constant for each listed level type and null for anything else.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.enums.OlapLevelType;

import org.jetbrains.annotations.Nullable;

public enum MdxTidyTableColumnMemberSubType {
    YEAR, HALF_YEAR, QUARTER, MONTH, WEEK, DAY, DAY_MONTH, DAY_YEAR, HOUR, HALF_HOUR, QUARTER_HOUR, MINUTE, SECOND;

    /**
     * Overloads the implicit valueOf(String), and the argument type picks which one runs.
     */
    @Nullable
    public static MdxTidyTableColumnMemberSubType valueOf(@Nullable OlapLevelType type) {
        // A null level type returns null early, because a switch on a null enum throws
        // NullPointerException.
        if (type == null) {
            return null;
        }
        switch (type) {
            case YEAR:
                return YEAR;
            case HALF_YEAR:
                return HALF_YEAR;
            case QUARTER:
                return QUARTER;
            case MONTH:
                return MONTH;
            case WEEK:
                return WEEK;
            case DAY:
                return DAY;
            case DAY_MONTH:
                return DAY_MONTH;
            case DAY_YEAR:
                return DAY_YEAR;
            case HOUR:
                return HOUR;
            case HALF_HOUR:
                return HALF_HOUR;
            case QUARTER_HOUR:
                return QUARTER_HOUR;
            case MINUTE:
                return MINUTE;
            case SECOND:
                return SECOND;
            // Any other OlapLevelType constant also returns null, so a null result does not by
            // itself mean the input was null.
            default:
                return null;
        }
    }
}
