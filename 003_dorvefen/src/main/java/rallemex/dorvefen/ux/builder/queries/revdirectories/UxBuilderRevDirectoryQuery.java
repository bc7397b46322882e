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
import rallemex.common.fs.revision.CdVFileRev;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The revisions of one schema definition file; each one can restore the file.
 */
public class UxBuilderRevDirectoryQuery extends UxBuilderQuery {

    /**
     * Identifies the file by name only; no schema id is needed, so revisions can be listed for a
     * definition file that no longer exists.
     */
    private final String fileName;
    @Nullable
    private final UxTableOptions tableOptions;

    public UxBuilderRevDirectoryQuery(UxQueryMeta meta, OlapRequestId requestId, String fileName, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId);
        this.fileName = fileName;
        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        UxBabylonService babylon = queryContext.getUxBabylonService();
        File file = queryContext.getPersistentSchemaService().getRevisionDirectoryFile(fileName);
        // The header order must match the cell order below: six columns, with actions last.
        UxTableHeaders header = UxTableHeaders.create(babylon, "revision", "revisionDate", "revisionOperation", "revisionBy", "revisionBookmark", "actions");
        List<UxTableRow> rows = new ArrayList<>();
        for (CdVFileRev revision : UxBuilderSchemaService.getRevisions(file)) {
            List<UxTableCell> cells = new ArrayList<>();
            cells.add(new UxTableCell(revision.getRevFileName()));
            // The cell shows the formatted date but carries a separate value taken from the
            // revision file name.
            cells.add(new UxTableCell(revision.getLastModifiedS()).withValue_(revision.getRevFileNameS_value()));
            cells.add(new UxTableCell(revision.getOperation()));
            cells.add(new UxTableCell(revision.getOperationBy()));
            cells.add(new UxTableCell(revision.getBookmark()));
            // Each row offers exactly one action, restoring that revision. The action is keyed by
            // the file name plus the revision file name.
            cells.add(new UxTableCell(null, null, UxBuilderRestoreRevDirectoryQueryMeta.createAction(queryContext, fileName, revision.getRevFileName()), null, null, null));
            rows.add(new UxTableRow(cells));
        }
        // Defaults for options the request left out: first page, newest first (revisionDate
        // descending), sized by the row count.
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
            UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "revisionDate", UxTableSortType.desc, rows.size()));
        UxTable table = UxTable.create(options, header, rows);
        return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
    }
}
