/*
 * Describes a GA4 report table set up by comma-separated dimension and metric API names and
 * optional date bounds, all stored as XML attributes. Column discovery turns each name into a
 * column whose table type carries a "D-" or "M-" prefix. It then checks the names against the
 * property's metadata, keeping only known ones with their UI names and types, and adds one
 * end-load-date column. buildRequest turns the current columns back into a paged RunReportRequest,
 * and the row reader calls it again for each page with a growing offset.
 */
package rallemex.dorvefen.builder.googleapi.ga4.datasource;

import com.google.analytics.data.v1beta.BetaAnalyticsDataClient;
import com.google.analytics.data.v1beta.DateRange;
import com.google.analytics.data.v1beta.Dimension;
import com.google.analytics.data.v1beta.DimensionMetadata;
import com.google.analytics.data.v1beta.GetMetadataRequest;
import com.google.analytics.data.v1beta.Metadata;
import com.google.analytics.data.v1beta.Metric;
import com.google.analytics.data.v1beta.MetricMetadata;
import com.google.analytics.data.v1beta.RunReportRequest;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocalDateXmlAdapter;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.googleapi.OlapBuilderGoogleCommon;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

@XmlRootElement(name = "GA4DataTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderGoogleAnalytics4DataTable extends OlapBuilderBaseDataTable<OlapBuilderGoogleAnalytics4Connection> {

    public static final CdProperty START_DATE = new CdReadWriteProperty(
            OlapBuilderGoogleAnalytics4DataTable.class, "startDate", false);
    public static final CdProperty END_DATE = new CdReadWriteProperty(
            OlapBuilderGoogleAnalytics4DataTable.class, "endDate", false);
    public static final CdProperty DIMENSIONS = new CdReadWriteProperty(
            OlapBuilderGoogleAnalytics4DataTable.class, "dimensions");

    public static final CdProperty METRICS = new CdReadWriteProperty(
            OlapBuilderGoogleAnalytics4DataTable.class, "metrics");
    /**
     * Column name of the extra column that the row reader fills with the end date of the request's
     * date range.
     */
    public static final String END_LOAD_DATE_COL_NAME = "icEndLoadDate";

    /**
     * Comma-separated metric API names; each entry is trimmed and becomes a column with table type
     * "M-" plus the name.
     */
    @XmlAttribute(required = true)
    protected String metrics;

    @XmlAttribute(required = true)
    protected String dimensions;

    /**
     * When set, this overrides the data source's start date for this table only.
     */
    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate startDate;

    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate endDate;

    protected OlapBuilderGoogleAnalytics4DataTable() {
    }

    protected OlapBuilderGoogleAnalytics4DataTable(String tableName) {
        super(tableName);
    }

    /**
     * The cast assumes the table belongs to a GA4 data source.
     */
    OlapBuilderGoogleAnalytics4DataSource getTypedDS() {
        return (OlapBuilderGoogleAnalytics4DataSource) getDataSource();
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "GA4 Table";
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return false;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderGoogleAnalytics4Connection connection, OlapBuilderErrorManager errorManager) {
        // Discovery and refresh follow the same path, so both always query the property metadata.
        return doDiscoverAllColumnsForRefresh(context, connection, errorManager);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderGoogleAnalytics4Connection connection, OlapBuilderErrorManager errorManager) {
        // Builds placeholder columns from the raw names; for example, dimensions "date, city" give
        // table types "D-date" and "D-city".
        List<IOlapBuilderDataColumnDef> fake = new ArrayList<>();
        if (dimensions != null) {
            Arrays.stream(dimensions.split(",")).map(String::trim).forEach(s ->
                    fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "D-" + s, "fake"))
            );
        }
        if (metrics != null) {
            Arrays.stream(metrics.split(",")).map(String::trim).forEach(s ->
                    fake.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "M-" + s, "fake"))
            );
        }

        final Metadata result;
        // The client is opened only for the metadata call and closed straight after it.
        try (BetaAnalyticsDataClient analyticsData = connection.getAnalyticsData()) {
            result = analyticsData.getMetadata(getMetatDataRequest());
        }

        // Names are matched against API names exactly and case-sensitively. A name with no match
        // maps to null and is dropped by the filter, so it yields no column.
        final List<OlapBuilderDataColumn> decoratedColumnns = fake.stream().map((col) -> {
            String name = col.getTableType();
            if (name.startsWith("M-")) {
                final MetricMetadata meta = searchMetric(result.getMetricsList(), name.substring(2));
                if (meta != null) {
                    // A known metric gets the STRING input type, with its UI name as the column
                    // name.
                    return new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "M-" + meta.getApiName(), meta.getUiName());
                }
            } else {
                final DimensionMetadata meta = searchDimension(result.getDimensionsList(), name.substring(2));
                if (meta != null) {
                    OlapBuilderInputType type = OlapBuilderInputType.STRING;
                    // Dimensions in the "Time" category become DATETIME when their description
                    // mentions an hour-level format and DATE otherwise. The row reader then parses
                    // the values by their length.
                    if (meta.getCategory().equals("Time")) {
                        type = meta.getDescription().contains("YYYYMMDDHH") ? OlapBuilderInputType.DATETIME :
                                OlapBuilderInputType.DATE;
                    }
                    return new OlapBuilderDataColumn(type, "D-" + meta.getApiName(), meta.getUiName());
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
        // This is added after filtering, so the end-load-date column is present even when no
        // dimension or metric matched.
        decoratedColumnns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DATE, "iCube", END_LOAD_DATE_COL_NAME));

        return decoratedColumnns;
    }

    /**
     * The metadata resource name has the form "properties/<id>/metadata".
     */
    private GetMetadataRequest getMetatDataRequest() {
        return GetMetadataRequest.newBuilder()
                .setName("properties/" + getTypedDS().getPropertyId() + "/metadata")
                .build();
    }

    /**
     * Returns the first metric whose API name equals the search string, or null if there is none.
     */
    private static com.google.analytics.data.v1beta.MetricMetadata searchMetric(List<com.google.analytics.data.v1beta.MetricMetadata> metricCompatibilitiesList, String search) {
        Optional<com.google.analytics.data.v1beta.MetricMetadata> find = metricCompatibilitiesList.stream().filter(metadata ->
                search.equals(metadata.getApiName()
                )).findFirst();
        return find.orElse(null);
    }

    /**
     * Returns the first dimension whose API name equals the search string, or null if there is
     * none.
     */
    private static DimensionMetadata searchDimension(List<DimensionMetadata> dimensionsList, String search) {
        Optional<DimensionMetadata> find = dimensionsList.stream().filter(metadata ->
                search.equals(metadata.getApiName()
                )).findFirst();
        return find.orElse(null);
    }

    /**
     * Builds one page of the report. The limit is the data source page size, and the offset is the
     * number of rows already read. Dimensions and metrics follow the order of getAllColumns, which
     * fixes the order of the response headers.
     */
    RunReportRequest buildRequest(OlapBuilderContext context, int offset) {
        RunReportRequest.Builder builder = RunReportRequest.newBuilder()
                .setLimit(getTypedDS().getPageSize())
                .setOffset(offset)
                .setProperty("properties/" + getTypedDS().getPropertyId())
                .addAllDimensions(getDimensions(getAllColumns()))
                .addAllMetrics(getMetrics(getAllColumns()))
                .addDateRanges(getDataRange());

        // With an incremental-load marker, the start date is replaced by the marker, which is cast
        // to LocalDate, while the end date is kept. Only the first date range is rewritten.
        Comparable incrLoadMarker = context.getIncrementalLoadMarker(this);
        if (incrLoadMarker != null) {
            String startDate = ((LocalDate) incrLoadMarker).toString(OlapBuilderGoogleCommon.format);
            String endDate = builder.getDateRanges(0).getEndDate();
            builder.setDateRanges(0, DateRange.newBuilder().setStartDate(startDate).setEndDate(endDate).build());
        }

        return builder.build();
    }

    /**
     * Only columns prefixed "M-" become metrics, with the prefix removed; the "iCube" end-load
     * column has neither prefix and is left out.
     */
    private Iterable<Metric> getMetrics(List<IOlapBuilderDataColumnDef> cols) {
        return cols.stream().filter((col) -> (col.getTableType().startsWith("M-")))
                .map((col) -> Metric.newBuilder().setName(col.getTableType().substring(2)).build())
                .toList();
    }

    private Iterable<Dimension> getDimensions(List<IOlapBuilderDataColumnDef> cols) {
        return cols.stream().filter((col) -> (col.getTableType().startsWith("D-")))
                .map((col) -> Dimension.newBuilder().setName(col.getTableType().substring(2)).build())
                .toList();
    }

    private DateRange.Builder getDataRange() {
        // The table's own dates take priority, then the data source's dates, then the fixed
        // fallbacks below.
        LocalDate startDate = this.startDate == null ? getTypedDS().getStartDate() : this.startDate;
        LocalDate endDate = this.endDate == null ? getTypedDS().getEndDate() : this.endDate;

        DateRange.Builder builder = DateRange.newBuilder();
        if (startDate != null) {
            builder = builder.setStartDate(startDate.toString(OlapBuilderGoogleCommon.format));
        } else {
            // With no start date configured, a fixed earliest date is used.
            builder = builder.setStartDate(new LocalDate(2015, 8, 14).toString(OlapBuilderGoogleCommon.format));
        }
        if (endDate != null) {
            builder = builder.setEndDate(endDate.toString(OlapBuilderGoogleCommon.format));
        } else {
            // With no end date configured, the range ends yesterday according to the local clock.
            builder = builder.setEndDate(LocalDate.now().minusDays(1).toString(OlapBuilderGoogleCommon.format));
        }

        return builder;
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderGoogleAnalytics4Connection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        return new OlapBuilderGoogleAnalytics4RowReader(context, connectionPool, maxRowCount, this);
    }

    /**
     * Columns are refreshed when the base class asks for it or when the dimension or metric
     * strings differ. The comparison is on the exact text, so a change in spacing alone counts as
     * a difference.
     */
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }
        OlapBuilderGoogleAnalytics4DataTable tableUpdate = (OlapBuilderGoogleAnalytics4DataTable) newTable;
        return !(Objects.equals(dimensions, tableUpdate.dimensions) && Objects.equals(metrics, tableUpdate.metrics));
    }
}
