/*
 * Defines a table whose rows come from one Google Analytics Core Reporting query, built from a
 * metrics string, a dimensions string and optional from/to bounds stored as XML attributes. Column
 * discovery runs that query capped at one row and turns each returned column header into a column,
 * with a type mapped from the header's data type. setupGetObject also builds the paged query used
 * by the row reader: it resolves the date range from the incremental load marker, the gaFrom/gaTo
 * fields or fixed defaults, and returns null when the range is empty. Google API and I/O failures
 * are rethrown as OlapBuilderErrorException carrying the table name.
 */
package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.GaData;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocalDateTimeXmlAdapter;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("NonSerializableFieldInSerializableClass")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderGoogleAnalyticsDataTable
        extends OlapBuilderBaseDataTable<OlapBuilderGoogleAnalyticsConnection> {

    public static final CdProperty FROM = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataTable.class, "gaFrom", false);
    public static final CdProperty TO = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataTable.class, "gaTo", false);
    public static final CdProperty DIMENSIONS = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataTable.class, "dimensions");
    public static final CdProperty METRICS = new CdReadWriteProperty(OlapBuilderGoogleAnalyticsDataTable.class, "metrics");

    /**
     * setupGetObject sends these fixed dates for any side of the range that resolves to no date,
     * so a missing bound still covers the widest span.
     */
    static final String GA_START_DATE = "2005-01-01";
    static final String GA_END_DATE = "3000-01-31";
    private static final String YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * Parses incremental markers held as String, in the same yyyy-MM-dd form that setupGetObject
     * uses to format query dates.
     */
    private static final DateTimeFormatter GADateFormatter = DateTimeFormat.forPattern(YYYY_MM_DD);

    /**
     * Both strings are passed unchanged to the API query, and dimensions is also passed as the
     * sort order.
     */
    @XmlAttribute(required = true) protected String metrics;
    @XmlAttribute(required = true) protected String dimensions;

    /**
     * Only the date part is used, as the start date, and only when no applicable incremental load
     * marker has already set it.
     */
    @XmlJavaTypeAdapter(CdLocalDateTimeXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDateTime gaFrom;

    /**
     * Only the date part is used, as the end date, and it is ignored while an incremental load is
     * active, which ends at yesterday instead.
     */
    @XmlJavaTypeAdapter(CdLocalDateTimeXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDateTime gaTo;

    protected OlapBuilderGoogleAnalyticsDataTable() {
    }

    protected OlapBuilderGoogleAnalyticsDataTable(String tableName) {
        super(tableName);
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Google Analytics Generic Table";
    }

    /**
     * A refresh uses the same discovery path, so it also issues a live one-row query.
     */
    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
            OlapRuntimeContext context,
            OlapBuilderGoogleAnalyticsConnection connection,
            OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }

    /**
     * Only the column headers of a one-row query are read. With a null context no incremental
     * marker applies, and the bounds come from gaFrom and gaTo. When those bounds form an empty
     * range, no request is made and an empty list is returned.
     */
    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context,
            OlapBuilderGoogleAnalyticsConnection connection,
            OlapBuilderErrorManager errorManager) {
        try {
            final List<OlapBuilderDataColumn> cols = new ArrayList<>();
            final Analytics.Data.Ga.Get get = setupGetObject(null, connection, 1);
            if (get == null) {
                return cols;
            }
            final GaData gaData = get.execute();
            final List<GaData.ColumnHeaders> header = gaData.getColumnHeaders();
            for (GaData.ColumnHeaders columnHeaders : header) {
                cols.add(buildColumn(columnHeaders));
            }
            return cols;
        } catch (GoogleJsonResponseException ex) {
            // This catch must stay ahead of the IOException one, because
            // GoogleJsonResponseException is an IOException subclass; it reports the API's error
            // detail message rather than the raw exception message.
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.GA_INTERNAL_ERROR, new Serializable[]{getName(), ex.getDetails().getMessage()});
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.GA_INTERNAL_ERROR, new Serializable[]{getName(), ex.getMessage()});
        }
    }

    /**
     * The column takes the header's GA name, for example ga:sessions, and its input type comes
     * from getType.
     */
    private OlapBuilderDataColumn buildColumn(GaData.ColumnHeaders columnHeader) {
        String name = columnHeader.getName();
        OlapBuilderInputType type = getType(columnHeader.getDataType());
        return new OlapBuilderDataColumn(type, "String", name);
    }

    /**
     * INTEGER maps to INTEGER; FLOAT, CURRENCY, PERCENT and TIME map to DOUBLE; any other or null
     * data type falls back to STRING. For example, a PERCENT header becomes a DOUBLE column.
     */
    private OlapBuilderInputType getType(String dataType) {
        OlapBuilderInputType type;
        if ("INTEGER".equals(dataType)) {
            type = OlapBuilderInputType.INTEGER;
        } else if ("FLOAT".equals(dataType) || "CURRENCY".equals(dataType) || "PERCENT".equals(dataType)) {
            type = OlapBuilderInputType.DOUBLE;
        } else if ("TIME".equals(dataType)) {
            type = OlapBuilderInputType.DOUBLE;
        } else {
            type = OlapBuilderInputType.STRING;
        }
        return type;
    }

    /**
     * The query is built here but not executed. Start: the day after the incremental marker, when
     * a context is given and the incremental column is ga:date; otherwise gaFrom. End: yesterday
     * in the account time zone, when an incremental load is active; otherwise gaTo. If the marker
     * is already yesterday, the start is today and the end is yesterday, so null is returned and
     * nothing is read.
     */
    @Nullable("if empty")
    protected Analytics.Data.Ga.Get setupGetObject(@Nullable OlapBuilderContext context,
            OlapBuilderGoogleAnalyticsConnection connection,
            int maxRowsToRead) {
        try {
            LocalDate startDate = null;
            LocalDate endDate = null;

            if (context != null) {
                @SuppressWarnings("unchecked") Comparable incrLoadMarker = context.getIncrementalLoadMarker(this);
                if (incrLoadMarker != null && "ga:date".equals(getIncrementalLoadColumnName())) {
                    startDate = getStartDate(incrLoadMarker);
                }
            }
            // This fallback also covers a null context and a marker on a column other than
            // ga:date.
            if (startDate == null) {
                startDate = gaFrom == null ? null : gaFrom.toLocalDate();
            }
            if (context != null && context.isIncrLoadActive()) {
                // incremental loads stop at yesterday in the account's time zone
                final DateTimeZone accountTimeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(connection.getTimeZone()));
                LocalDate time = new LocalDate(accountTimeZone);
                endDate = time.minusDays(1);
            } else {
                endDate = gaTo == null ? null : gaTo.toLocalDate();
            }

            // A null result means there is nothing to read: discovery returns no columns, and the
            // row reader sets idx to -1 so it never executes a query.
            if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
                return null;
            }

            String startDateString = startDate == null ? GA_START_DATE : startDate.toString(YYYY_MM_DD);
            String endDateString = endDate == null ? GA_END_DATE : endDate.toString(YYYY_MM_DD);

            // maxRowsToRead becomes the page size; the row reader pages through the results by
            // changing the start index on this same object.
            return connection.getAnalytics().get(
                    connection.getProfileId(),
                    startDateString,
                    endDateString,
                    metrics)
                    .setDimensions(dimensions)
                    .setSort(dimensions)
                    .setMaxResults(maxRowsToRead);
        } catch (GoogleJsonResponseException ex) {
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.GA_INTERNAL_ERROR, new Serializable[]{getName(), ex.getDetails().getMessage()});
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.GA_INTERNAL_ERROR, new Serializable[]{getName(), ex.getMessage()});
        }
    }

    /**
     * Returns the day after the incremental load marker.
     */
    private LocalDate getStartDate(Comparable incrLoadMarker) {
        LocalDate dateTime;
        // Only three marker forms are accepted: a yyyy-MM-dd String, a LocalDate, or a
        // LocalDateTime reduced to its date. Any other type raises GA_INVALID_GADATE_TYPE with the
        // value and its class name.
        if (incrLoadMarker instanceof String) {
            dateTime = GADateFormatter.parseLocalDate((String) incrLoadMarker);
        } else if (incrLoadMarker instanceof LocalDate) {
            dateTime = (LocalDate) incrLoadMarker;
        } else if (incrLoadMarker instanceof LocalDateTime) {
            dateTime = ((LocalDateTime) incrLoadMarker).toLocalDate();
        } else {
            throw new OlapBuilderErrorException(OlapGoogleApiError.GA_INVALID_GADATE_TYPE, new Serializable[]{getName(), incrLoadMarker.toString(), incrLoadMarker.getClass()
                    .getName()});
        }
        // The marker's own day is excluded, so the range starts on the following day.
        return dateTime.plusDays(1);
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderGoogleAnalyticsConnection> doCreateFullTableRowReader(
            OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool,
            int maxRowCount) {
        return new OlapBuilderGoogleAnalyticsDataTableRowReader(context, connectionPool, maxRowCount, this);
    }

    /**
     * Columns are rediscovered when the base class asks for it, or when the dimensions or metrics
     * text differs. The text is compared exactly, so reordering the same names also counts as a
     * change. newTable is cast without a check and must be a table of this type.
     */
    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }
        final OlapBuilderGoogleAnalyticsDataTable tableUpdate = (OlapBuilderGoogleAnalyticsDataTable) newTable;
        return !Objects.equals(dimensions, tableUpdate.dimensions) ||
                !Objects.equals(metrics, tableUpdate.metrics);
    }

}
