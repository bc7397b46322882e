package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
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
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The entries of a folder of a docs repository (folders first, then documents): name, kind, last
 * modification and the actions on each entry.
 */
public class UxDocsQuery extends UxAbstractDocsQuery {

  @Nullable
  private final UxTableOptions tableOptions;

  protected UxDocsQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path,
                        @Nullable UxTableOptions tableOptions) {
    super(meta, requestId, type, path);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "docsName", "docsKind", "docsLastModified");

    // Search matches on the caption alone, the same text shown in the name column.
    UxTableRowSearcher searcher = new UxTableRowSearcher<OlapDocsEntity>() {
      @Override
      public boolean isAccepting(OlapDocsEntity row, String searchText) {
        return isContaining(searchText, row.getCaption());
      }
    };
    // Filtering runs first, so entities.size() below counts only the entries left after the
    // search.
    List<OlapDocsEntity> entities = filter(tableOptions, searcher, null, repository.getEntities(docsContext, path));
    // Options the client did not send default to the first page, sorted by name ascending.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "docsName", UxTableSortType.asc, entities.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (OlapDocsEntity entity : entities) {
      String name = entity.getCaption();
      // The caption doubles as the entry's path name, so each row's actions address it by its
      // displayed name.
      OlapPath entityPath = path.append(OlapPathEntry.create(name));
      UxUseCase useCase = null;
      UxAction open = null;
      // A folder opens as a nested docs browser and an editable document as a text editor. Any
      // other document gets only the open-URL action.
      if (entity.isLabel()) {
        useCase = UxDocsQueryMeta.createUseCase(queryContext, type, entityPath);
      } else if (entity instanceof OlapDocsDoc doc && doc.isFileEditable()) {
        useCase = UxDocsFileContentQueryMeta.createUseCase(queryContext, type, entityPath);
      } else {
        open = UxDocsOpenUrlQueryMeta.createAction(queryContext, type, entityPath);
      }
      // Details targets the entry's own path. Rename, download and delete take the folder path
      // plus the name, as their queries expect.
      List<UxAction> actions = UxArrays.asList(
          UxDocsDetailsQueryMeta.createAction(queryContext, type, entityPath),
          UxDocsRenameQueryMeta.createAction(queryContext, type, path, name),
          UxDocsDownloadQueryMeta.createAction(queryContext, type, path, name),
          UxDocsDeleteQueryMeta.createAction(queryContext, type, path, name));
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(name, useCase, open, null, null, actions));
      cells.add(new UxTableCell(babylon.translate(entity.isLabel() ? "docsFolder" : "docsDocument")));
      // An entry without a modification date shows an empty cell. Otherwise the raw date is set as
      // the cell value beside the formatted text.
      cells.add(new UxTableCell(entity.getLastModified() != null ? UxUtils.formatTimeServer(babylon, entity.getLastModified()) : null)
          .withValue_(entity.getLastModified()));
      rows.add(new UxTableRow(cells));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  /**
   * The reply carries the browser use case of this folder, the same kind its rows open for
   * subfolders.
   */
  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(UxDocsQueryMeta.createUseCase(queryContext, type, path));
  }
}
