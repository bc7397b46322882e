package rallemex.dorvefen.ux.admin.queries.runtime.sessions;

import rallemex.dorvefen.olap.eval.cache.IOlapSessionCacheManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSortType;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The sessions of the server with their user, role and dates; each (but the current one) can be
 * logged out.
 */
public class UxSessionsQuery extends UxAdminQuery {

  /**
   * Null when the call gave no table options; the defaults below then apply.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxSessionsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "sessionUser", "sessionRole", "sessionCreated", "sessionLastUsed");

    // Free text search matches the user or the role of a session.
    UxTableRowSearcher searcher = new UxTableRowSearcher<IOlapSessionCacheManager>() {
      @Override
      public boolean isAccepting(IOlapSessionCacheManager row, String searchText) {
        return isContaining(searchText, row.getUserName(), row.getUserRoleName());
      }
    };

    List<IOlapSessionCacheManager> all = new ArrayList<>();
    // Sessions are copied into a list first, so filtering and paging work on a fixed snapshot.
    queryContext.getApplicationContext().getCacheManager().forEachSession(all::add);
    // No filter metas are given, so only the text search applies.
    List<IOlapSessionCacheManager> sessions = filter(tableOptions, searcher, null, all);
    // Options not given by the call default to the first page, most recently used first.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "sessionLastUsed", UxTableSortType.desc, sessions.size()));

    String currentId = queryContext.getSessionContext().getSessionId();
    List<UxTableRow> rows = new ArrayList<>();
    for (IOlapSessionCacheManager session : sessions) {
      // Compared by UUID against the session of this call.
      boolean current = session.getUUID().equals(currentId);
      // The current session gets no logout action, so the caller cannot end its own session from
      // this table.
      UxAction logout = current ? null : new UxActionBuilder(queryContext, UxSessionLogoutQueryMeta.SessionLogout)
          .withUrl(UxSessionLogoutQueryMeta.SessionLogout.createQueryUrl().addParam("uuid", session.getUUID()))
          .build();
      List<UxTableCell> cells = new ArrayList<>();
      // The logout action hangs on the user cell.
      cells.add(new UxTableCell(session.getUserName(), null, logout, null, null, null));
      cells.add(new UxTableCell(session.getUserRoleName()));
      // Timestamps are milliseconds since the epoch, e.g. 0 gives 1 January 1970 00:00 UTC.
      Date created = new Date(session.getCreateTimestampMS());
      cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, created)).withValue_(created));
      Date lastUsed = new Date(session.getLastUsedTimestampMS());
      cells.add(new UxTableCell(UxUtils.formatTimeServer(babylon, lastUsed)).withValue_(lastUsed));
      // The caller's own session is highlighted in info style.
      rows.add(new UxTableRow(cells).withStyle(current ? UxStyleLevel.INFO : null));
    }
    UxTable table = UxTable.create(options, header, rows);
    // The table is searchable but carries no filter metas.
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Sessions));
  }
}
