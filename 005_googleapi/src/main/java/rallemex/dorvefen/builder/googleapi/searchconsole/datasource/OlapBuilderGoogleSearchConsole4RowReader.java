/*
 * Streams Search Console rows for a table by walking its date range one window at a time. doInit
 * fixes the first window start and numbers the dimension columns. doNextRow pulls pages through
 * loadPage, which asks the table for the next window's request, moves the start past that window
 * and runs the query. The fields i, rows and startDate carry the read position between calls; i
 * equal to -1 means no page is loaded or the range is done. Each returned row resolves dimension
 * columns by key position and metrics by column name.
 */
package rallemex.dorvefen.builder.googleapi.searchconsole.datasource;

import com.google.api.services.searchconsole.v1.SearchConsole;
import com.google.api.services.searchconsole.v1.model.ApiDataRow;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryRequest;
import com.google.api.services.searchconsole.v1.model.SearchAnalyticsQueryResponse;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.OlapBuilderGoogleCommon;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OlapBuilderGoogleSearchConsole4RowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleSearchConsole4DataTable, OlapBuilderGoogleSearchConsoleConnection> {

    /**
     * Formatters keyed by the character count of their pattern: 8, 10 and 12.
     */
    private static final Map<Integer, DateTimeFormatter> formatters = new HashMap<>();
    /**
     * The current page. It is set to an empty list rather than null whenever nothing was fetched,
     * so size checks always work.
     */
    private List<ApiDataRow> rows;

    private int offset = 0;

    /**
     * Maps each dimension column to its position in every row's key list; doInit rebuilds it.
     */
    private Map<IOlapBuilderDataColumnDef, Integer> colMapper = new HashMap<>();

    /**
     * Index of the next row in rows. It is -1 before the first page and after the last window,
     * which makes doNextRow load a page and then stop.
     */
    private int i = -1;
    /**
     * First day of the next window to request; loadPage advances it.
     */
    private LocalDate startDate;

    static {
        formatters.put("yyyyMMdd".length(), DateTimeFormat.forPattern("yyyyMMdd"));
        formatters.put("yyyyMMddHH".length(), DateTimeFormat.forPattern("yyyyMMddHH"));
        formatters.put("yyyyMMddHHmm".length(), DateTimeFormat.forPattern("yyyyMMddHHmm"));
    }

    protected OlapBuilderGoogleSearchConsole4RowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderGoogleSearchConsole4DataTable olapBuilderGoogleAnalytics4DataTable) {
        super(context, connectionPool, maxRowCount, olapBuilderGoogleAnalytics4DataTable, "Google Analytics V4 Data Table");
    }

    @Override
    public void doInit() {
        super.initConnection();

        // Clears state so a reused reader starts again from the first window with a fresh column
        // map.
        this.offset = 0;
        this.colMapper.clear();

        this.startDate = table.getTypedDS().getStartDate();
        // Without a configured start, reading begins one month before today.
        this.startDate = (startDate == null)? new LocalDate().minusMonths(1) : startDate;

        int idx = 0;
        // Only columns with a "D-" table type are numbered, counting from 0 in column order, which
        // must match the request's dimension order. With the default dimensions, D-query gets 0
        // and D-date gets 4.
        for (IOlapBuilderDataColumnDef column : table.getAllColumns()) {
            if (column.getTableType() != null && column.getTableType().startsWith("D-")) {
                this.colMapper.put(column, idx++);
            }
        }
    }

    @Override
    public void done() {
        super.done();
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    private void loadPage(){

        // Reset first so that, when no request is built, the page is empty and doNextRow ends the
        // read.
        rows = Collections.EMPTY_LIST;

        SearchAnalyticsQueryRequest request = table.buildRequest(startDate);

        if (request == null) {
            i = -1;
            return;
        }

        // Advanced before the call, so the next window starts the day after this one's end even if
        // this one returns no rows. Example: days 1 to 10 with a 7-day limit run 1..7, then 8..10.
        // Start day 11 is then past the end, so buildRequest returns null.
        startDate = OlapBuilderGoogleCommon.format.parseLocalDate(request.getEndDate()).plusDays(1);

        try {
            // getSearchConsole builds a new client, rereading the credential file, for every page.
            SearchConsole searchConsole = connection.getSearchConsole();

            SearchAnalyticsQueryResponse response = searchConsole.searchanalytics()
                    .query(table.getTypedDS().getDomain(), request) // siteUrl
                    .execute();

            rows = response.getRows();

            // The API leaves rows null for an empty window. An empty list keeps the loop in
            // doNextRow moving on to the next window.
            rows = (rows == null)? Collections.EMPTY_LIST : rows;

            i = 0;
        } catch (IOException e) {
            // A failed query aborts the whole read with IO_ERROR.
            throw  new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, e);
        }
    }

    @Override
    @Nullable
    public IOlapBuilderTableRow doNextRow() {

        // The -1 state set when no request is built also ends the while loop below, since -1 is
        // less than the size of an empty page.
        if (i == -1) {
            loadPage();
        }

        // A page fully consumed is replaced by the next date window; windows with no rows are
        // skipped until the range is finished.
        while (i >= rows.size()) {
            loadPage();
        }

        // An empty page here means the range is finished, so the read ends.
        if (rows.isEmpty()) {
            return null;
        }

        // The anonymous row captures this ApiDataRow, so its values stay readable after i moves
        // on.
        ApiDataRow row = rows.get(i++);

        return new OlapBuilderAbstractTableRow() {
            @Override
            @Nullable
            protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                String name = columnDef.getName();
                if (name == null) {
                    return null;
                }

                // A dimension column is found by its definition object in colMapper; any other
                // column falls through to the metric names.
                Integer metricIdx = colMapper.get(columnDef);

                if (metricIdx != null) {
                    List<String> keys = row.getKeys();
                    // null is passed as the fallback value for a key position the row lacks.
                    String dimValue = CdCollections.getSafe(keys, metricIdx, null);
                    // Columns whose name ends in "date" are turned into a LocalDate when the key
                    // is ISO yyyy-MM-dd text.
                    if (dimValue != null && name.endsWith("date")) {
                        return safeParseDate(dimValue);
                    }
                    return dimValue;
                }

                if (name.equals("M-CLICKS")) {
                    return row.getClicks();
                }

                if (name.equals("M-POSITIONS")) {
                    return row.getPosition();
                }

                if (name.equals("M-IMPRESSIONS")) {
                    return row.getImpressions();
                }

                if (name.equals("M-CTR")) {
                    return row.getCtr();
                }

                return null;
            }

            // Returns the raw string when it is not ISO date text, so an unexpected key never
            // fails the row.
            private static Comparable<? extends Comparable<?>> safeParseDate(String dimValue) {
                try {
                    return LocalDate.parse(dimValue);
                } catch (Exception ex) {
                    return dimValue;
                }
            }
        };
    }
}
