package rallemex.dorvefen.ux.builder.queries.revdirectories;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxBuilderQuery;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schema definition files having revisions: their revision count and whether the file still
 * exists (a deleted definition can be restored from its revisions).
 */
public class UxBuilderRevDirectoriesQuery extends UxBuilderQuery {

    /**
     * Null when the request sent no table options; the defaults built in the query then fill every
     * setting.
     */
    @Nullable
    private final UxTableOptions tableOptions;

    public UxBuilderRevDirectoriesQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);
        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        UxBabylonService babylon = queryContext.getUxBabylonService();
        UxTableHeaders header = UxTableHeaders.create(babylon, "file", "revisionCount", "deleted");
        List<UxTableRow> rows = new ArrayList<>();
        // One row per file that has a revision directory, whether or not the definition file
        // itself still exists.
        for (File file : queryContext.getPersistentSchemaService().getRevisionDirectoryFiles()) {
            List<UxTableCell> cells = new ArrayList<>();
            cells.add(new UxTableCell(file.getName(), null, UxBuilderRevDirectoryQueryMeta.createAction(queryContext, file.getName()), null, null, null));
            // The revisions are counted again for each file on every run of this query.
            int count = UxBuilderSchemaService.getRevisions(file).size();
            // The cell carries the count as a value as well as its text.
            cells.add(new UxTableCell(String.valueOf(count)).withValue_(count));
            // The "deleted" column shows yes whenever the path is not a regular file, which
            // includes a definition file that no longer exists.
            cells.add(new UxTableCell(file.isFile() ? babylon.translate("noL") : babylon.translate("yesL")));
            rows.add(new UxTableRow(cells));
        }
        // The default options are sorted ascending by file, start on the first page and hold the
        // full row count. They are used for whatever the request's options leave unset.
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
            UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "file", UxTableSortType.asc, rows.size()));
        UxTable table = UxTable.create(options, header, rows);
        return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
    }
}
