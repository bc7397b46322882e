package rallemex.dorvefen.ux.builder.common;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A builder page listing entities of a schema definition: the first column opens the entity, the
 * last one holds its actions (e.g. delete). The search box matches the texts of the row.
 */
public class UxBuilderListQuery extends UxSchemaBuilderQuery {

    /**
     * name fills the first column and opens the entity. texts fill the next columns in header
     * order, and actions fill the last one.
     */
    public static class Row {
        final String name;
        @Nullable final UxAction open;
        final List<String> texts;
        final List<UxAction> actions = new ArrayList<>();

        public Row(String name, @Nullable UxAction open, String... texts) {
            this.name = name;
            this.open = open;
            // A fixed-size view over the varargs; the search copies it before adding the name.
            this.texts = Arrays.asList(texts);
        }

        /**
         * A null action (for example one the user may not run) is skipped, so callers can chain it
         * without testing.
         */
        public Row withAction(@Nullable UxAction action) {
            if (action != null) {
                actions.add(action);
            }
            return this;
        }
    }

    @FunctionalInterface
    public interface Rows {
        void collect(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, List<Row> rows) throws UxBuilderSchemaServiceException;
    }

    @Nullable
    private final UxTableOptions tableOptions;
    /**
     * headers[0] is the name column and the default sort column, so at least one header is
     * required. Each row needs headers.length - 1 texts for its cells to line up.
     */
    private final String[] headers;
    private final Rows rows;

    /**
     * @param headers the column ids: the name column, the text columns (the actions column is
     *                added)
     */
    public UxBuilderListQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, @Nullable UxTableOptions tableOptions, Rows rows, String... headers) {
        super(meta, requestId, schemaId);
        this.tableOptions = tableOptions;
        this.headers = headers;
        this.rows = rows;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // Rows are collected under the read lock; filtering and table building happen after it is
        // released.
        List<Row> collected = queryContext.getPersistentSchemaService().readSchema(schemaId, (lock, schema) -> {
            List<Row> all = new ArrayList<>();
            rows.collect(queryContext, lock, schema, all);
            return all;
        });
        UxTableRowSearcher<Row> searcher = new UxTableRowSearcher<>() {
            @Override
            public boolean isAccepting(Row row, String searchText) {
                // The search matches the name as well as the text columns.
                List<String> values = new ArrayList<>(row.texts);
                values.add(row.name);
                return isContaining(searchText, values.toArray(new String[0]));
            }
        };
        List<Row> filtered = filter(tableOptions, searcher, null, collected);

        List<String> ids = new ArrayList<>(Arrays.asList(headers));
        // The actions column is always appended after the caller's headers, matching the last cell
        // of each row.
        ids.add("actions");
        UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), ids.toArray(new String[0]));
        List<UxTableRow> tableRows = new ArrayList<>();
        for (Row row : filtered) {
            List<UxTableCell> cells = new ArrayList<>();
            cells.add(new UxTableCell(row.name, null, row.open, null, null, null));
            for (String text : row.texts) {
                cells.add(new UxTableCell(text));
            }
            cells.add(new UxTableCell(null, null, null, null, null, row.actions));
            tableRows.add(new UxTableRow(cells));
        }
        // Options the client did not send fall back to the first page, sorted ascending on the
        // name column, sized to the filtered row count.
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
            UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), headers[0], UxTableSortType.asc, tableRows.size()));
        UxTable table = UxTable.create(options, header, tableRows);
        return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
    }
}
