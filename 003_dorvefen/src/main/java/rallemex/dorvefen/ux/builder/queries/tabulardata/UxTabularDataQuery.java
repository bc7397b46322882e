package rallemex.dorvefen.ux.builder.queries.tabulardata;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableHelper;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the rows of a data table or view of a schema definition: either a window of rows (first
 * row, row count) shown as a table, or, for the analysis, per column the distinct and empty value
 * counts of the rows read.
 */
public class UxTabularDataQuery extends UxSchemaBuilderQuery {

    /**
     * At least one of tableName and viewName is set; the parse step throws otherwise.
     */
    @Nullable private final UxBuilderTablePathName tableName;
    @Nullable private final String viewName;
    private final int firstRow;
    private final int rowCount;
    private final boolean analyse;

    public UxTabularDataQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, @Nullable UxBuilderTablePathName tableName,
                              @Nullable String viewName, int firstRow, int rowCount, boolean analyse) {
        super(meta, requestId, schemaId);
        this.tableName = tableName;
        this.viewName = viewName;
        this.firstRow = firstRow;
        this.rowCount = rowCount;
        this.analyse = analyse;
    }

    /**
     * The table takes priority over the view; the view name is used only when no table name is
     * set.
     */
    private IOlapBuilderTabularDataDef lookup(UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
        if (tableName != null) {
            UxBuilderTableReference table = UxBuilderEntities.dataTable(lock, schema, tableName);
            // reading the rows needs the data source of the table
            table.table.setDataSource(table.dataSource);
            return table.table;
        }
        return UxBuilderEntities.dataView(lock, schema, viewName != null ? viewName : "");
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        return queryContext.getPersistentSchemaService().readSchemaClone(schemaId, -1, (lock, schema) -> {
            IOlapBuilderTabularDataDef data = lookup(lock, schema);
            List<List<Object>> rows = new ArrayList<>();
            List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
            // Held in an array so the row callback can increment it; it counts every row read,
            // including the skipped ones.
            int[] read = {0};
            // A fresh pool per query, closed in the finally block even when reading throws or is
            // cancelled.
            OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
            try {
                OlapBuilderTableHelper.readTabularData(queryContext.getOlapEngineRequestContext(), queryContext.getBuilderSnapshot(), connectionPool,
                    schema.getDefinition(lock), data, row -> {
                        // Checked on every row, so a cancel request stops a long read between
                        // rows.
                        queryContext.assertNotCancelling("reading the table [" + data.getName() + "]");
                        // The selected columns are taken once, on the first row, and fix the value
                        // order of every row kept.
                        if (columns.isEmpty()) {
                            columns.addAll(data.getSelectedColumns());
                        }
                        // The counter is compared before it is incremented, so rows before
                        // firstRow are skipped. E.g. firstRow 10, rowCount 5 keeps rows 10 to 14.
                        if (read[0]++ >= firstRow) {
                            rows.add(values(columns, row));
                        }
                        // Returns whether more rows are wanted: false once rowCount rows are kept.
                        return rows.size() < rowCount;
                    });
            } finally {
                connectionPool.close();
            }
            // With no rows the callback never ran, so the columns are taken here and the headers
            // are still filled.
            if (columns.isEmpty()) {
                columns.addAll(data.getSelectedColumns());
            }
            return analyse ? analyse(queryContext, columns, rows) : browse(columns, rows);
        });
    }

    /**
     * One value per column, in column order, so value index cc matches header and column index cc.
     */
    @SuppressWarnings("rawtypes")
    private static List<Object> values(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row) {
        List<Object> values = new ArrayList<>();
        for (IOlapBuilderDataColumnDef column : columns) {
            Comparable value = row.getJavaNativeDataValue(column);
            values.add(value);
        }
        return values;
    }

    private UxReply browse(List<IOlapBuilderDataColumnDef> columns, List<List<Object>> rows) {
        UxTableHeaders header = UxTableHeaders.createRaw(columnNames(columns));
        List<UxTableRow> tableRows = new ArrayList<>();
        for (List<Object> values : rows) {
            List<UxTableCell> cells = new ArrayList<>();
            for (Object value : values) {
                // A null value gives a null cell text; the raw value is kept beside the text.
                cells.add(new UxTableCell(value != null ? value.toString() : null).withValue_(value));
            }
            tableRows.add(new UxTableRow(cells));
        }
        UxTable table = UxTable.create(null, header, tableRows);
        return UxReply.success(new UxTableReplyPayload(table, null));
    }

    /**
     * One result row per column: name, type, distinct count and empty count, over the rows read
     * only, not the whole table.
     */
    private static UxReply analyse(UxQueryContext context, List<IOlapBuilderDataColumnDef> columns, List<List<Object>> rows) {
        UxBabylonService babylon = context.getUxBabylonService();
        UxTableHeaders header = UxTableHeaders.create(babylon, "column", "type", "distinctCount", "emptyCount");
        List<UxTableRow> tableRows = new ArrayList<>();
        for (int cc = 0; cc < columns.size(); cc++) {
            Set<Object> distinct = new HashSet<>();
            int empty = 0;
            for (List<Object> row : rows) {
                Object value = row.get(cc);
                // Null and the empty string both count as empty and stay out of the distinct set.
                // E.g. a, "", null, a gives distinct 1, empty 2.
                if (value == null || "".equals(value)) {
                    empty++;
                } else {
                    distinct.add(value);
                }
            }
            IOlapBuilderDataColumnDef column = columns.get(cc);
            List<UxTableCell> cells = new ArrayList<>();
            cells.add(new UxTableCell(column.getName()));
            cells.add(new UxTableCell(String.valueOf(column.getType())));
            cells.add(new UxTableCell(String.valueOf(distinct.size())).withValue_(distinct.size()));
            cells.add(new UxTableCell(String.valueOf(empty)).withValue_(empty));
            tableRows.add(new UxTableRow(cells));
        }
        return UxReply.success(new UxPropertyTableReplyPayload(UxTable.create(null, header, tableRows)));
    }

    private static String[] columnNames(List<IOlapBuilderDataColumnDef> columns) {
        String[] names = new String[columns.size()];
        for (int cc = 0; cc < names.length; cc++) {
            names[cc] = columns.get(cc).getName();
        }
        return names;
    }
}
