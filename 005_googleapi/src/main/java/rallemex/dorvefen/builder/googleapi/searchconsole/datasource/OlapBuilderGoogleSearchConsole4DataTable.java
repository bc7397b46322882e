/*
 * Defines a Search Console table whose columns come from a configured comma-separated dimension
 * list, not from the data source, plus four fixed metric columns. Column discovery turns each
 * trimmed dimension into a "D-" column and appends the "M-" metrics. The row reader created here
 * reads those columns back by the same prefix and names. buildRequest cuts the data source's date
 * range into windows of at most maxDaysForSingleQuery days, and the reader calls it again for each
 * window. Changing the dimension string forces a column refresh.
 */
package rallemex.dorvefen.builder.googleapi.searchconsole.datasource;

import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;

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

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

@XmlRootElement(name = "GSCDataTable")
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderGoogleSearchConsole4DataTable extends OlapBuilderBaseDataTable<OlapBuilderGoogleSearchConsoleConnection> {

    public final static CdProperty START_DATE = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "startDate", false);
    public final static CdProperty END_DATE = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "endDate", false);
    public final static CdProperty DIMENSIONS = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class,"dimensions");
    public final static CdProperty MAX_DAYS_FOR_SINGLE_QUERY = new CdReadWriteProperty(OlapBuilderGoogleSearchConsole4DataTable.class, "maxDaysForSingleQuery", false);

    public final static String END_LOAD_DATE_COL_NAME = "icEndLoadDate";

    /**
     * Order matters here. The request sends dimensions in this order, and the reader maps
     * dimension columns to row key positions in column order, so the two must line up. The entry
     * "date" becomes a DATE column and every other entry becomes STRING.
     */
    @XmlAttribute(required = true)
    protected String dimensions = "query,page,country,device,date";

    /**
     * Upper bound on the days covered by one API request; when it is null, the whole range goes in
     * one request.
     */
    @XmlAttribute(required = false)
    private Integer maxDaysForSingleQuery;

    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate startDate;

    @XmlJavaTypeAdapter(CdLocalDateXmlAdapter.class)
    @XmlAttribute(required = false)
    @Nullable
    private LocalDate endDate;

    /**
     * No-argument constructor that JAXB needs to build the table from its GSCDataTable XML
     * element.
     */
    protected OlapBuilderGoogleSearchConsole4DataTable() {
    }

    protected OlapBuilderGoogleSearchConsole4DataTable(String tableName) {
        super(tableName);
    }

    /**
     * Casts the owning data source, which supplies the date range, row limit and site used for
     * requests.
     */
    OlapBuilderGoogleSearchConsole4DataSource getTypedDS(){
        return (OlapBuilderGoogleSearchConsole4DataSource) getDataSource();
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "GA4 Table";
    }

    /**
     * False because the columns are built from the configured dimensions rather than looked up in
     * the data source.
     */
    @Override
    public boolean isDiscoveredInDataSource() {
        return false;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
            OlapRuntimeContext context,
            OlapBuilderGoogleSearchConsoleConnection connection,
            OlapBuilderErrorManager errorManager) {
        // Delegates, so first discovery and refresh yield the same list; neither one uses the
        // connection or the error manager.
        return doDiscoverAllColumnsForRefresh(context, connection, errorManager);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(
            OlapRuntimeContext context,
            OlapBuilderGoogleSearchConsoleConnection connection,
            OlapBuilderErrorManager errorManager) {

        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();

        // Example: the default "query,page,country,device,date" yields D-query, D-page, D-country
        // and D-device as STRING and D-date as DATE. The four metrics follow, nine columns in all.
        // The "D-" table type is how the reader picks out dimension columns.
        if (dimensions != null) {
            Arrays.stream(dimensions.split(","))
                    .map(String::trim)
                    .forEach(s -> columns.add(new OlapBuilderDataColumn(
                            "date".equals(s) ? OlapBuilderInputType.DATE : OlapBuilderInputType.STRING,
                            "D-",
                            "D-" + s)));
        }

        // The reader matches metric columns by exact name, so renaming one here breaks its lookup.
        columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "M-", "M-" + "CLICKS"));
        columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "M-", "M-" + "POSITIONS"));
        columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "M-", "M-" + "CTR"));
        columns.add(new OlapBuilderDataColumn(OlapBuilderInputType.INTEGER, "M-", "M-" + "IMPRESSIONS"));

        return columns;
    }

    /**
     * startDate must be non-null; the reader always supplies one. Returns null once startDate is
     * past the end date, which tells the reader the range is finished.
     */
    @Nullable
    SearchAnalyticsQueryRequest buildRequest(LocalDate startDate) {
        LocalDate endDate = getTypedDS().getEndDate();

        // A missing end date means today, in the default time zone.
        endDate = (endDate == null) ? new LocalDate() : endDate;

        if (startDate.isAfter(endDate)) {
            return null;
        }

        // Example: for start day S and a limit of 7, maxEndDate is S+6. If the end is S+30, the
        // window is clipped to S..S+6. If the end is S+4, it is kept, because S+6 is not before
        // it.
        if (maxDaysForSingleQuery != null) {
            LocalDate maxEndDate = startDate.plusDays(maxDaysForSingleQuery - 1);
            if (maxEndDate.isBefore(endDate)) {
                endDate = maxEndDate;
            }
        }

        // Split and trimmed the same way as in column discovery, so key positions in each response
        // row follow column order.
        List<String> dimensions = Arrays.stream(this.dimensions.split(",")).map(String::trim).toList();

        // Both dates use the shared format, which the reader later uses to parse getEndDate and
        // advance its start.
        SearchAnalyticsQueryRequest request = new SearchAnalyticsQueryRequest()
                .setStartDate(startDate.toString(OlapBuilderGoogleCommon.format))
                .setEndDate(endDate.toString(OlapBuilderGoogleCommon.format))
                .setDimensions(dimensions)
                .setRowLimit(getTypedDS().getRowLimit());

        return request;
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderGoogleSearchConsoleConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        // Each full read gets a new reader bound to this table, and that reader calls buildRequest
        // once per date window.
        return new OlapBuilderGoogleSearchConsole4RowReader(context, connectionPool, maxRowCount, this);
    }

    @Override
    public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
        if (super.isRefreshColumnOnUpdate(newTable)) {
            return true;
        }
        // The cast assumes newTable is the same table type.
        OlapBuilderGoogleSearchConsole4DataTable tableUpdate = (OlapBuilderGoogleSearchConsole4DataTable) newTable;

        // Compares the raw strings, so a whitespace-only change such as "query, page" versus
        // "query,page" also forces a refresh even though the trimmed columns match.
        return !Objects.equals(this.dimensions, tableUpdate.dimensions);
    }
}
