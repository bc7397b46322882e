/*
 * Streams rows from a Google Analytics query page by page. doInit opens the connection, obtains
 * the query from the table's setupGetObject and notes whether country, continent and sub-continent
 * columns are selected. doNextRow fetches the first page on its first call, then hands out rows
 * from the current page. When a page is used up and a next link exists, it fetches the next page,
 * stopping once maxRowsToRead rows have been returned. Each fetch remaps selected column indexes
 * to the page's header order. The cursor state is shared: gaDataStartIndex is the 1-based start
 * index of the current page, and idx is the position within that page.
 */
package rallemex.dorvefen.builder.googleapi.analytics.datasource;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.GaData;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class OlapBuilderGoogleAnalyticsDataTableRowReader
        extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleAnalyticsDataTable, OlapBuilderGoogleAnalyticsConnection> {

    private final int maxRowsToRead;
    private Analytics.Data.Ga.Get get;
    private int gaDataStartIndex;
    private GaData gaData;
    private List<List<String>> gaDataRows;
    private int idx;

    private int countryColIdx;
    private int continentColIdx;
    private int subContinentColIdx;

    public OlapBuilderGoogleAnalyticsDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderGoogleAnalyticsDataTable table) {
        super(context, connectionPool, maxRowCount, table, table.getName());
        // A maxRowCount of zero or less means no limit.
        this.maxRowsToRead = maxRowCount > 0 ? maxRowCount : Integer.MAX_VALUE;
    }

    @Override
    public void doInit() {
        initConnection();
        this.get = table.setupGetObject(context, connection, maxRowsToRead);
        // The value -1 marks an empty date range, so doNextRow never fetches; 0 means the first
        // page has not been fetched yet.
        this.idx = get == null ? -1 : 0;

        countryColIdx = -1;
        subContinentColIdx = -1;
        continentColIdx = -1;

        // At this point the indexes only act as flags for which columns are selected;
        // mapGoogleHeader replaces each flagged one with the real header position once a page
        // arrives.
        for (IOlapBuilderDataColumnDef columnDef : table.getSelectedColumns()) {
            if ("ga:country".equals(columnDef.getName())) {
                countryColIdx = columnDef.getIndex();
            }
            if ("ga:continent".equals(columnDef.getName())) {
                continentColIdx = columnDef.getIndex();
            }
            if ("ga:subContinent".equals(columnDef.getName())) {
                subContinentColIdx = columnDef.getIndex();
            }
        }

        // The Kosovo correction only writes continent or sub-continent cells, so without either
        // column the country check is switched off.
        if (subContinentColIdx == -1 && continentColIdx == -1) {
            countryColIdx = -1;
        }
    }

    @Override
    public boolean isRowSafe() {
        return false;
    }

    @Override
    public IOlapBuilderTableRow doNextRow() {
        if (gaData == null) {
            if (idx == 0) {
                moveToNextGaData(1);
            }
        } else if (idx >= gaDataRows.size()) {
            // Paging stops when there is no next link or the cap is reached. Otherwise the start
            // index advances by the page size: a first page starting at 1 with 1000 rows leads to
            // a next page starting at 1001.
            if (gaData.getNextLink() == null || gaDataStartIndex >= maxRowsToRead) {
                gaData = null;
            } else {
                moveToNextGaData(gaData.getRows().size());
            }
        }

        // rowNb counts the rows already returned. For example, with a page start of 1001 and idx
        // 5, 1005 rows have been returned, so a cap of 1005 ends the read.
        if (gaDataRows != null && gaData != null && rowNb() < maxRowsToRead) {
            final List<String> row = gaDataRows.get(idx++);

            // Kosovo rows get Europe / Southern Europe as continent and sub-continent
            if (countryColIdx != -1 && "Kosovo".equals(row.get(countryColIdx))) {
                if (continentColIdx != -1) {
                    row.set(continentColIdx, "Europe");
                }
                if (subContinentColIdx != -1) {
                    row.set(subContinentColIdx, "Southern Europe");
                }
            }

            return new OlapBuilderAbstractTableRow() {
                @Override
                protected Object getDataImpl(IOlapBuilderDataColumnDef columnDef) {
                    // Cells are looked up by the column index that mapGoogleHeader set. Date-typed
                    // columns are parsed from yyyyMMdd text into a LocalDateTime, and every other
                    // type is converted by its input type.
                    String value = row.get(columnDef.getIndex());
                    OlapBuilderInputType type = columnDef.getType();
                    if (type.isDateType()) {
                        final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
                        return fmt.parseLocalDateTime(value);
                    }
                    return type.toJavaNativeValue(columnDef.getName(), value);
                }

            };
        } else {
            return null;
        }
    }

    /**
     * Adds currentRowCount to the start index, so the first call with 1 requests index 1. It then
     * executes the query, resets idx and remaps the headers. Token and JSON errors go through
     * OlapGoogleApiError.error; these catches come before IOException because both types subclass
     * it.
     */
    private void moveToNextGaData(int currentRowCount) {
        try {
            gaDataStartIndex += currentRowCount;
            get.setStartIndex(gaDataStartIndex);
            gaData = get.execute();
            gaDataRows = gaData.getRows();
            idx = 0;
            mapGoogleHeader();
        } catch (GoogleJsonResponseException ex) {
            throw OlapGoogleApiError.error("Table", getTableName(), ex);
        } catch (TokenResponseException ex) {
            throw OlapGoogleApiError.error("Table", getTableName(), ex);
        } catch (IOException ex) {
            throw new OlapBuilderErrorException(ex, OlapGoogleApiError.IO_ERROR, new Serializable[]{ex.getMessage()});
        }
    }

    /**
     * Each returned header must match a selected column, since the lookup result is used without a
     * null check. Country, continent and sub-continent indexes are updated only when doInit
     * flagged them.
     */
    private void mapGoogleHeader() {
        for (int ii = 0; ii < gaData.getColumnHeaders().size(); ii++) {
            final GaData.ColumnHeaders header = gaData.getColumnHeaders().get(ii);
            final IOlapBuilderDataColumnDef col = getTable().getSelectedColumn(header.getName());
            col.setIndex(ii);
            if (countryColIdx != -1 && "ga:country".equals(header.getName())) {
                countryColIdx = ii;
            }
            if (continentColIdx != -1 && "ga:continent".equals(header.getName())) {
                continentColIdx = ii;
            }
            if (subContinentColIdx != -1 && "ga:subContinent".equals(header.getName())) {
                subContinentColIdx = ii;
            }
        }
    }

    @Override
    public int rowNb() {
        return gaDataStartIndex - 1 + idx;
    }

    @Override
    public void done() {
        super.done();
    }

}
