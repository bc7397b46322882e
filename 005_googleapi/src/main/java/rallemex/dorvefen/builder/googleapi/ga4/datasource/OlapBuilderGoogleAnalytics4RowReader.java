/*
 * Streams a GA4 report one page at a time. doInit resets the state and loads the first page.
 * doNextRow walks the current page and fetches the next one only when the previous page came back
 * full. Each row is wrapped so that column values are resolved on demand: colMapper maps a
 * column's table type to its index in the response headers, and the request's end date is exposed
 * as the end-load column.
 */
package rallemex.dorvefen.builder.googleapi.ga4.datasource;

import com.google.analytics.data.v1beta.BetaAnalyticsDataClient;
import com.google.analytics.data.v1beta.DimensionHeader;
import com.google.analytics.data.v1beta.DimensionValue;
import com.google.analytics.data.v1beta.MetricHeader;
import com.google.analytics.data.v1beta.MetricValue;
import com.google.analytics.data.v1beta.Row;
import com.google.analytics.data.v1beta.RunReportRequest;
import com.google.analytics.data.v1beta.RunReportResponse;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.googleapi.OlapBuilderGoogleCommon;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OlapBuilderGoogleAnalytics4RowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleAnalytics4DataTable, OlapBuilderGoogleAnalytics4Connection> {

    /**
     * Date parsers keyed by string length (8, 10 or 12 characters), so a value's length selects
     * its pattern.
     */
    private static final Map<Integer, DateTimeFormatter> formatters = new HashMap<>();

    static {
        formatters.put("yyyyMMdd".length(), DateTimeFormat.forPattern("yyyyMMdd"));
        formatters.put("yyyyMMddHH".length(), DateTimeFormat.forPattern("yyyyMMddHH"));
        formatters.put("yyyyMMddHHmm".length(), DateTimeFormat.forPattern("yyyyMMddHHmm"));
    }

    /**
     * Fixed when the reader is built; a page shorter than this marks the end of the data.
     */
    private final int pageSize;
    private List<Row> rows;
    private int offset = 0;
    private Map<String, Integer> colMapper = new HashMap<>();
    /**
     * Cursor into the current page's rows; it is reset to 0 each time a page loads.
     */
    private int i = -1;
    private LocalDate endLoadTime;


    protected OlapBuilderGoogleAnalytics4RowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderGoogleAnalytics4DataTable olapBuilderGoogleAnalytics4DataTable) {
        super(context, connectionPool, maxRowCount, olapBuilderGoogleAnalytics4DataTable, "Google Analytics V4 Data Table");
        this.pageSize = table.getTypedDS().getPageSize();
    }

    @Override
    public void doInit() {
        initConnection();
        // Resetting here makes a repeated init start again from offset 0 and rebuild the column
        // mapping.
        endLoadTime = null;
        offset = 0;
        colMapper.clear();
        loadPage();
    }

    @Override
    public void done() {
        super.done();
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    private void loadPage() {
        final RunReportRequest request = table.buildRequest(context, offset);

        // endLoadTime is taken only when the request has exactly one date range; otherwise the
        // earlier value stays.
        if (request.getDateRangesCount() == 1) {
            String endDateS = request.getDateRanges(0).getEndDate();
            endLoadTime = OlapBuilderGoogleCommon.format.parseLocalDate(endDateS);
        }
        final RunReportResponse response;
        // A new client is created and closed for every page.
        try (BetaAnalyticsDataClient analyticsData = connection.getAnalyticsData()) {
            response = analyticsData.runReport(request);
        }
        rows = response.getRowsList();
        // The offset advances by the rows received. For example, with a page size of 1000, a full
        // first page moves the next request's offset to 1000.
        offset += rows.size();
        // The mapping is built once from the first response and reused for later pages. Dimension
        // and metric indexes each start at 0 and are told apart by their prefix.
        if (colMapper.isEmpty()) {
            List<DimensionHeader> listD = response.getDimensionHeadersList();
            for (int i = 0; i < listD.size(); i++) {
                colMapper.put("D-" + listD.get(i).getName(), i);
            }
            List<MetricHeader> listM = response.getMetricHeadersList();
            for (int i = 0; i < listM.size(); i++) {
                colMapper.put("M-" + listM.get(i).getName(), i);
            }
        }
        i = 0;
    }

    @Nullable
    @Override
    public IOlapBuilderTableRow doNextRow() {
        // With 2500 rows and a page size of 1000, the pages hold 1000, 1000 and 500 rows, and the
        // short last page ends reading. With exactly 2000 rows, a third request returns nothing
        // and the next check returns null.
        if (i >= rows.size()) {
            if (rows.size() < pageSize) {
                return null;
            }
            loadPage();
        }
        if (i >= rows.size()) {
            return null;
        }
        final Row row = rows.get(i++);
        return new OlapBuilderAbstractTableRow() {
            @Nullable
            @Override
            protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                // The end-load column is recognised by its name rather than its table type.
                if (columnDef.getName().equals(OlapBuilderGoogleAnalytics4DataTable.END_LOAD_DATE_COL_NAME)) {
                    return endLoadTime;
                }
                String name = columnDef.getTableType();
                Integer index = colMapper.get(name);
                // A column absent from the response headers reads as null.
                if (index == null || name == null) {
                    return null;
                }
                if (name.startsWith("D-")) {
                    DimensionValue val = row.getDimensionValues(index);
                    return toTyped(columnDef.getType(), val.getValue());
                } else if (name.startsWith("M-")) {
                    MetricValue val = row.getMetricValues(index);
                    // Metric values are returned as the raw string from the response.
                    return val.getValue();
                }
                return null;
            }

            // DATE and DATETIME values are parsed with the formatter that matches their length,
            // for example 8 characters with yyyyMMdd. An unknown length or a parse failure returns
            // the raw string, and other types also pass through unchanged.
            private Comparable toTyped(OlapBuilderInputType type, String value) {
                switch (type) {
                    case DATE:
                        try {
                            DateTimeFormatter format = formatters.get(value.length());
                            return format == null ? value : format.parseLocalDate(value);
                        } catch (Exception ignored) {
                        }
                        return value;
                    case DATETIME:
                        try {
                            DateTimeFormatter format = formatters.get(value.length());
                            return format == null ? value : (Comparable) format.parseLocalDateTime(value);
                        } catch (Exception ignored) {
                        }
                        return value;
                }
                return value;
            }
        };
    }

}
