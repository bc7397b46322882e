package rallemex.xmla.model.types;

import rallemex.common.lang.CdAbstractBitmapEnum;
import rallemex.common.lang.CdAbstractEnum;
import rallemex.common.lang.CdXmlaSchemaType;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns the value of a discover column into its XMLA text: enums as their name for string columns
 * and as their position otherwise, bitmaps as their value, dates as local ISO date-time.
 */
public abstract class XmlaTypeConverter {
    /**
     * The value must not be null, since no branch matches null and the last line calls toString.
     * E.g. MDMEASURE_AGGR_SUM gives "MDMEASURE_AGGR_SUM" for DBTYPE_WSTR and "1" for an integer
     * type.
     */
    public static String toString(CdXmlaSchemaType type, Object value) {
        if (value instanceof CdAbstractEnum evalue) {
            return isString(type) ? evalue.getName() : String.valueOf(evalue.getPosition());
        }
        if (value instanceof CdAbstractBitmapEnum bvalue) {
            return String.valueOf(bvalue.getValue());
        }
        // Java enums are written by name whatever the column type.
        if (value instanceof Enum<?> evalue) {
            return evalue.name();
        }
        if (value instanceof Date dvalue) {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
            // default time zone and writes no zone suffix.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dvalue);
        }
        return value.toString();
    }

    /**
     * Only these three types count as string columns. Every other type gets the enum position.
     */
    private static boolean isString(CdXmlaSchemaType type) {
        return type == CdXmlaSchemaType.DBTYPE_WSTR || type == CdXmlaSchemaType.DBTYPE_STR || type == CdXmlaSchemaType.DBTYPE_BSTR;
    }
}
