/*
 * Converts raw column values of many kinds into Joda LocalDateTime values for date-time fact
 * columns, and maps them to and from partition-key text and a JDBC Timestamp.
 * toJavaNativeValueInternally is the shared conversion step, and toStringForPartitionKey
 * normalizes through it before printing. parseJavaNativeValue is the lenient path for user text
 * and returns null instead of throwing.
 */
package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapDateTimeScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.sql.SQLException;

import oracle.sql.Datum;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class OlapBuilderDateTimeTypeConverter extends BaseOlapInputTypeConverter<LocalDateTime> {

    public OlapBuilderDateTimeTypeConverter() {
        super(LocalDateTime.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDateTimeScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // The key string is an ISO date with an optional time part, as printed by
        // toStringForPartitionKey.
        return new java.sql.Timestamp(LocalDateTime.parse(value).toDate().getTime());
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // The fixed name "partition-column" only labels the conversion error raised when the value
        // can't be converted.
        LocalDateTime value_ = toJavaNativeValueInternally("partition-column", value);
        // Joda prints ISO form, e.g. 2021-03-04T10:15:00.000, which is the shape
        // toJdbcForPartitionKey parses.
        return value_.toString();
    }

    @Override
    public LocalDateTime toJavaNativeValueInternally(String columnName, Object inputValue) {
        // Checks run in order: Joda types, java.time types and numbers first, then Oracle Datum
        // and everything else through the generic Joda constructor; there is no separate String
        // branch, so strings reach that constructor.
        if (inputValue instanceof LocalDateTime) {
            return (LocalDateTime) inputValue;
        } else if (inputValue instanceof java.time.LocalDateTime) {
            return CdJodaTimeUtil.toDateTime((java.time.LocalDateTime) inputValue);
        } else if (inputValue instanceof LocalDate) {
            LocalDate localDate = (LocalDate) inputValue;
            // A bare date becomes midnight of that day.
            return new LocalDateTime(localDate.getYear(), localDate.getMonthOfYear(), localDate.getDayOfMonth(), 0, 0);
        } else if (inputValue instanceof java.time.LocalDate) {
            return CdJodaTimeUtil.toDateTime((java.time.LocalDate) inputValue);
        } else if (inputValue instanceof Number) {
            // Numbers are seconds since the epoch, read in UTC; fractions survive to the
            // millisecond before the cast truncates, e.g. 1.5 gives 1500 ms,
            // 1970-01-01T00:00:01.500.
            double epoch = ((Number) inputValue).doubleValue();
            epoch *= 1000;
            java.util.Date jDate = new java.util.Date((long) epoch);
            return new LocalDateTime(jDate, DateTimeZone.UTC);
        }
        try {
            if (inputValue instanceof Datum) {
                Datum datum = (Datum) inputValue;
                return new LocalDateTime(datum.toJdbc());
            } else {
                return new LocalDateTime(inputValue);
            }
        } catch (SQLException | RuntimeException ex) {
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        try {
            // Accepts a date with an optional time part, e.g. "2021-03-04" gives 2021-03-04T00:00;
            // the intermediate DateTime is in the default zone, and building the LocalDateTime
            // from it keeps the same field values.
            DateTime dateTime = ISODateTimeFormat.localDateOptionalTimeParser().parseDateTime(inputValue);
            return new LocalDateTime(dateTime);
        } catch (UnsupportedOperationException ignored) {
            /* this is ok */
        } catch (IllegalArgumentException ignored) {
            /* this is ok */
        }
        // Unparseable text yields null rather than an exception, so callers must handle a missing
        // value.
        return null;
    }
}
