/*
 * Converts raw column values into Joda LocalDate values for date-only fact columns and maps them
 * to and from partition-key text and java.sql.Date. toJavaNativeValueInternally does the
 * conversion, and toStringForPartitionKey prints its result in yyyy-MM-dd form, which
 * toJdbcForPartitionKey reads back through Date.valueOf. parseJavaNativeValue parses user text
 * leniently and returns null on failure.
 */
package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapDateScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import java.sql.Date;
import java.sql.SQLException;

import oracle.sql.Datum;

import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public final class OlapBuilderDateTypeConverter extends BaseOlapInputTypeConverter<LocalDate> {

    public OlapBuilderDateTypeConverter() {
        super(LocalDate.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapDateScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // Date.valueOf only takes yyyy-[m]m-[d]d and throws IllegalArgumentException otherwise,
        // which matches LocalDate.toString output such as 2021-03-04.
        return Date.valueOf(value);
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        LocalDate value_ = toJavaNativeValueInternally("partition-column", value);
        return value_.toString();
    }

    @Override
    public LocalDate toJavaNativeValueInternally(String columnName, Object inputValue) {
        // Any time part is dropped: date-time inputs keep only their date, so 2021-03-04T23:59
        // becomes 2021-03-04.
        if (inputValue instanceof LocalDate) {
            return (LocalDate) inputValue;
        } else if (inputValue instanceof java.time.LocalDate) {
            return CdJodaTimeUtil.toDate((java.time.LocalDate) inputValue);
        } else if (inputValue instanceof LocalDateTime) {
            LocalDateTime dataAsDateTime = (LocalDateTime) inputValue;
            return dataAsDateTime.toLocalDate();
        } else if (inputValue instanceof java.time.LocalDateTime) {
            return CdJodaTimeUtil.toDate((java.time.LocalDateTime) inputValue);
        } else if (inputValue instanceof String) {
            String dataAsString = (String) inputValue;
            // Strings go through Joda's ISO parser; a malformed string throws here, outside the
            // try block below, so it is not wrapped in the conversion error.
            return new LocalDate(dataAsString);
        } else if (inputValue instanceof Number) {
            // Numbers are epoch seconds read in UTC, e.g. 86400 gives 1970-01-02; parts of a day
            // are discarded.
            double epoch = ((Number) inputValue).doubleValue();
            epoch *= 1000;
            java.util.Date jDate = new java.util.Date((long) epoch);
            return new LocalDate(jDate, DateTimeZone.UTC);
        }
        try {
            if (inputValue instanceof Datum) {
                Datum datum = (Datum) inputValue;
                return new LocalDate(datum.toJdbc());
            } else {
                return new LocalDate(inputValue);
            }
        } catch (SQLException | RuntimeException ex) {
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        try {
            // parseLocalDate accepts an optional time part and drops it, e.g. "2021-03-04T10:00"
            // gives 2021-03-04; unparseable text falls through to null.
            return ISODateTimeFormat.localDateOptionalTimeParser().parseLocalDate(inputValue);
        } catch (UnsupportedOperationException ignored) {
            /* this is ok */
        } catch (IllegalArgumentException ignored) {
            /* this is ok */
        }
        return null;
    }
}
