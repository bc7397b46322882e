package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsSharing;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The sharings of a folder of a docs repository: those of the folders above it (what it inherits)
 * then its own, with the action saving its own sharings.
 */
public class UxDocsSharingsQuery extends UxAbstractDocsQuery {

  protected UxDocsSharingsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path) {
    super(meta, requestId, type, path);
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "docsFolder", "docsRole", "docsPermissions");
    List<UxTableRow> rows = new ArrayList<>();
    // Rows keep the order of the labels as returned, with one row per sharing. A label with no
    // sharings adds no row.
    for (OlapDocsLabel label : repository.getInheritedLabelSharings(docsContext, new OlapDocsLabelPath(path))) {
      List<OlapDocsSharing> sharings = label.getSharings();
      // A null sharings list counts as empty.
      for (OlapDocsSharing sharing : sharings != null ? sharings : List.<OlapDocsSharing>of()) {
        List<UxTableCell> cells = new ArrayList<>();
        cells.add(new UxTableCell(label.getCaption()));
        cells.add(new UxTableCell(sharing.getRoleName()));
        // String.valueOf shows null permissions as "null" instead of failing.
        cells.add(new UxTableCell(String.valueOf(sharing.getPermissions())));
        rows.add(new UxTableRow(cells));
      }
    }
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    // The save action can be null. The payload then offers no way to save.
    return UxReply.success(new Sharings(table, UxDocsSaveSharingsQueryMeta.createAction(queryContext, type, path)));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(UxDocsSharingsQueryMeta.createUseCase(queryContext, type, path));
  }

  /**
   * This code never reads the private fields. They are the content of the reply, hence the
   * suppressed warning.
   */
  @SuppressWarnings("unused")
  static class Sharings extends UxReplyPayload {
    private final UxTable table;
    @Nullable
    private final UxAction save;

    Sharings(UxTable table, @Nullable UxAction save) {
      this.table = table;
      this.save = save;
    }
  }
}
