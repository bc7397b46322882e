/*
 * Provides shared row reading for table readers, with subclasses supplying doInit, doNextRow and
 * isRowSafe. Callers run init, then nextRow until it returns null, then done. init sets the
 * counter past any header rows and computes the limit, nextRow enforces that limit and counts
 * rows, and done hands the connection back to the pool. extractStringToDateConverter, which
 * subclasses may call, builds the parsers that parseStringToDate uses to turn text into date or
 * date-time values for DATE and DATETIME columns.
 */
package rallemex.dorvefen.builder.datasource.reader;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * @noinspection unused
 */
public abstract class OlapBuilderAbstractTableRowReader<TABLE extends IOlapBuilderDataTableDef<CONNECTION>, CONNECTION extends IOlapBuilderConnection>
        implements IOlapBuilderTableRowReader<CONNECTION> {

    protected final OlapBuilderContext context;
    protected final OlapBuilderConnectionPool connectionPool;
    protected final int maxRowCount;
    protected final TABLE table;
    protected final String fullNameForEndUser;
    protected CONNECTION connection;

    /**
     * The row limit shifted by the number of header rows, because rowNumber also counts header
     * rows. A value of -1 means no limit.
     */
    private int maxRowCountWithH;
    private int rowNumber;
    /**
     * Parsers for DATE and DATETIME columns. Both are null when no converter was given, and they
     * may be the same instance.
     */
    private Function dateFormatter;
    private Function dateTimeFormatter;

    protected OlapBuilderAbstractTableRowReader(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool,
                                                final int maxRowCount, final TABLE table, final String fullNameForEndUser) {
        this.context = context;
        this.connectionPool = connectionPool;
        // A requested maxRowCount of -1 falls back to the table's own row limit. Any other value,
        // or -1 with a null table, is kept as given.
        this.maxRowCount = maxRowCount == -1 && table != null ? table.getRowLimit() : maxRowCount;
        this.table = table;
        this.fullNameForEndUser = fullNameForEndUser;
    }

    /**
     * Sub class copy ctor
     */
    public OlapBuilderAbstractTableRowReader(final OlapBuilderAbstractTableRowReader<TABLE, CONNECTION> reader) {
        // Only the configuration is copied from the other reader. The connection, row counter and
        // parsers start unset, and a null reader yields -1 as the row limit with null for the
        // rest.
        context = reader == null ? null : reader.context;
        connectionPool = reader == null ? null : reader.connectionPool;
        maxRowCount = reader == null ? -1 : reader.maxRowCount;
        table = reader == null ? null : reader.table;
        fullNameForEndUser = reader == null ? null : reader.fullNameForEndUser;
    }

    /**
     * The converter text holds a date pattern, optionally followed by "_&_" and a date-time
     * pattern. For example, "dd/MM/yyyy_&_dd/MM/yyyy HH:mm" yields one parser for each. Given only
     * "dd/MM/yyyy", DATETIME values are parsed with the date parser. Either pattern may be "epoch"
     * in any letter case. An empty converter clears both parsers.
     */
    protected void extractStringToDateConverter(final Locale stringConverterLocale, final String stringDateConverter) {
        if (!StringUtils.isEmpty(stringDateConverter)) {
            final String[] converters = stringDateConverter.split("_&_");
            final String dateFormat = converters[0].trim();

            final Locale locale = stringConverterLocale == null ? Locale.getDefault() : stringConverterLocale;

            final Function function;
            if (dateFormat.equalsIgnoreCase("epoch")) {
                function = fromEpoch();
            } else {
                final SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
                function = (Function) format::parse;
            }
            dateFormatter = function;

            if (converters.length > 1) {
                final String dateTimeFormat = converters[1].trim();

                final Function dateTimeFunction;
                if (dateTimeFormat.equalsIgnoreCase("epoch")) {
                    dateTimeFunction = fromEpoch();
                } else {
                    // A blank date-time part after the separator, such as "yyyy-MM-dd_&_ " after
                    // trimming, falls back to the date pattern.
                    final SimpleDateFormat format = new SimpleDateFormat(StringUtils.isEmpty(dateTimeFormat) ? dateFormat : dateTimeFormat, locale);
                    dateTimeFunction = (Function) format::parse;
                }
                dateTimeFormatter = dateTimeFunction;
            } else {
                dateTimeFormatter = dateFormatter;
            }
        } else {
            dateFormatter = null;
            dateTimeFormatter = null;
        }
    }

    protected boolean hasStringToDate() {
        return dateFormatter != null;
    }

    /**
     * DATE and DATETIME columns use their own parsers, and every other column type gets the text
     * back unchanged. Number and parse errors are rethrown as a conversion error naming the column
     * and the value.
     */
    protected Object parseStringToDate(final IOlapBuilderDataColumnDef column, final String value) {
        try {
            if (column.getType() == OlapBuilderInputType.DATE) {
                return dateFormatter.parse(value);
            } else if (column.getType() != OlapBuilderInputType.DATETIME) {
                return value;
            } else {
                return dateTimeFormatter.parse(value);
            }
        } catch (NumberFormatException | ParseException ex) {
            throw new OlapBuilderInputTypeConversionErrorException(column.getName(), value, ex);
        }
    }

    @NotNull
    private Function fromEpoch() {
        // The text is read as seconds since the epoch and scaled to milliseconds. For example,
        // "86400.5" becomes 86400500 ms, which is the UTC date 1970-01-02. Text that is not a
        // number throws NumberFormatException.
        return text -> new LocalDate((long) (Double.parseDouble(text) * 1000), DateTimeZone.UTC);
    }

    @Override
    public IOlapBuilderDataTableDef<CONNECTION> getTable() {
        return table;
    }

    @Override
    public String getName() {
        return "full";
    }

    @Override
    public String getTableName() {
        return table.getName();
    }

    @Override
    public String getFullTableNameForEndUser() {
        return fullNameForEndUser;
    }

    @Override
    @Nullable
    public IOlapBuilderTablePartitionKey getPartitionKey() {
        return null;
    }

    /**
     * Number of rows in header to discard.
     */
    protected int numberOfHeaderRows() {
        return 0;
    }

    @Override
    public void init() {
        rowNumber = numberOfHeaderRows();
        // Counting starts after the header rows. With a maxRowCount of 100 and 1 header row,
        // rowNumber starts at 1 and the limit is 101, so at most 100 data rows are returned. rowNb
        // includes the header rows.
        maxRowCountWithH = maxRowCount == -1 ? -1 : maxRowCount + rowNumber;

        doInit();
    }

    /**
     * Continue initialization by subclass
     */
    public abstract void doInit();

    @Override
    public abstract boolean isRowSafe();

    @Override
    @Nullable
    public IOlapBuilderTableRow nextRow() {
        // Check reader is not done
        if (maxRowCountWithH == -1 || rowNumber < maxRowCountWithH) {
            final IOlapBuilderTableRow row = doNextRow();

            // A null row from the subclass means the data has run out, so the counter is not
            // advanced.
            if (row == null) {
                return null;
            }

            rowNumber++;
            return row;
        }

        return null;
    }

    @Nullable
    public abstract IOlapBuilderTableRow doNextRow();

    @Override
    public int rowNb() {
        return rowNumber;
    }

    @Override
    public void done() {
        // Returns the connection opened by initConnection to the pool.
        connectionPool.releaseOpenedConnection(connection);
    }

    /**
     * Method to call in {@link #doInit()}.
     */
    protected void initConnection() {
        // Any connection already held is released before a new one is taken, so calling doInit
        // again does not keep two connections open.
        if (connection != null) {
            connectionPool.releaseOpenedConnection(connection);
        }

        connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), table.getDataSource());
    }

    /**
     * Parses one text value into a comparable date value, either a Date from SimpleDateFormat or a
     * LocalDate for epoch input.
     */
    @FunctionalInterface
    public interface Function {
        Comparable parse(final String value) throws ParseException;
    }

}
