package rallemex.dorvefen.ux.builder.queries.revisions;

import rallemex.common.fs.revision.CdVFileRev;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The table of the revisions of a definition file (latest first) with the actions of each one.
 */
final class UxSchemaDefRevisionsTable {

    /**
     * Static helper only; never instantiated.
     */
    private UxSchemaDefRevisionsTable() {
    }

    static UxTable create(UxQueryContext context, @Nullable UxTableOptions tableOptions, List<CdVFileRev> revisions,
                          Function<CdVFileRev, List<UxAction>> actions) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The header order must match the six cells added per row, with actions last.
        UxTableHeaders header = UxTableHeaders.create(babylon, "revision", "revisionDate", "revisionOperation", "revisionBy", "revisionBookmark", "actions");
        List<UxTableRow> rows = new ArrayList<>();
        for (CdVFileRev revision : revisions) {
            List<UxTableCell> cells = new ArrayList<>();
            cells.add(new UxTableCell(revision.getRevFileName()));
            // The date is displayed, and a value from the revision file name is attached to the
            // cell.
            cells.add(new UxTableCell(revision.getLastModifiedS()).withValue_(revision.getRevFileNameS_value()));
            cells.add(new UxTableCell(revision.getOperation()));
            cells.add(new UxTableCell(revision.getOperationBy()));
            cells.add(new UxTableCell(revision.getBookmark()));
            List<UxAction> rowActions = new ArrayList<>();
            // Null actions are skipped, so a row may end up with an empty action list.
            for (UxAction action : actions.apply(revision)) {
                if (action != null) {
                    rowActions.add(action);
                }
            }
            // Actions go in the sixth argument as a list; the other slots stay null.
            cells.add(new UxTableCell(null, null, null, null, null, rowActions));
            rows.add(new UxTableRow(cells));
        }
        // Defaults for options the request left out: first page, newest first by revisionDate,
        // sized by the row count.
        UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
            UxTableOptions.createForFirstPageWithDefaults(context.getApi(), "revisionDate", UxTableSortType.desc, rows.size()));
        return UxTable.create(options, header, rows);
    }
}
