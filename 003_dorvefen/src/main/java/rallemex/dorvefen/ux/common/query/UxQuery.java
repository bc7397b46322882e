/*
 * Base for one UX request: it holds the query meta and request id, and exposes hooks that
 * subclasses override, most of which answer "no" or null by default (schema lifecycle, monitoring,
 * lock mode). The final execute method drives each request. A query the context reports as
 * missing, and that is not accepted for that case, gets the init-data-missing reply. Otherwise
 * meta checks authorization, the subclass's executeQuery runs, and the attach hooks decorate
 * payload replies for non-REST callers. The filter helper applies search text and named filters to
 * rows in memory, and setters store version, verbosity and gvi info for later readers.
 */
package rallemex.dorvefen.ux.common.query;

import rallemex.common.exception.ICdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.util.OlapOOM;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.ux.admin.queries.docs.UxDocsEntryPath;
import rallemex.dorvefen.ux.admin.queries.utils.UxRowFilters;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
import rallemex.dorvefen.ux.common.filter.UxFilterValue;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRowSearcher;
import rallemex.dorvefen.ux.common.table.UxTableSearcher;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.init.UxConsoleInitDataMissingReplyPayload;
import rallemex.dorvefen.ux.console.queries.lix.UxRegisterLixQueryMeta;
import rallemex.dorvefen.ux.console.queries.logout.UxLogoutQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class UxQuery {

  /**
   * Supplies the query name used by getQueryName and getUserFriendlyTypeName, and performs the
   * authorization check in execute.
   */
  protected final UxQueryMeta meta;
  protected final OlapRequestId requestId;

  /**
   * Version and verbosity are volatile, so a value set by one thread is visible to another that
   * reads it; the gvi fields below are not volatile.
   */
  @Nullable private volatile CdVersion version;
  @Nullable private volatile OlapRequestVerbosity verbosity;
  // gvi info
  @Nullable private String windowUId;
  @Nullable private String widgetUId;
  @Nullable private Long timestamp;

  public UxQuery(UxQueryMeta meta, OlapRequestId requestId) {
    this.meta = meta;
    this.requestId = requestId;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public UxConsoleConstants.QueryName getQueryName() {
    return meta.queryName();
  }

  public UxQueryKind getKind() {
    return UxQueryKind.OTHER;
  }

  public String getInternalTypeName() {
    return getClass().getSimpleName();
  }

  public String getUserFriendlyTypeName() {
    return meta.queryName().name();
  }

  /**
   * For example, kind OTHER, no schema, class Foo and client UUID abc give "OTHER (schema:none)
   * Foo abc".
   */
  public String getTrackingInfo() {
    String kind = getKind().name();
    String schema = getSchemaName();
    String type = getClass().getSimpleName();
    String uuid = requestId.getClientUUID();
    return kind + " (" + (schema != null ? "schema:" + schema : "schema:none") + ") " + type + " " + uuid;
  }

  public String getLoggerInfo() {
    return "[UX] request" +
        " [" + getClass().getSimpleName() + "]";
  }

  public void setupMdxRequestProperties(OlapEngineRequestContext requestContext) {
  }

  /**
   * Subclasses return true to run normally even when the context reports missing; with the default
   * false, execute answers through executeForMissing instead.
   */
  protected boolean isAcceptedForMissing() {
    return false;
  }

  public boolean ignoreCSRFToken() {
    return false;
  }

  public boolean isMonitored() {
    return false;
  }

  public boolean isLoadMonitoring() {
    return false;
  }

  @Nullable
  public OlapChattyRequest isChattyRequest() {
    // Only load-monitoring queries are classed as chatty; every other query yields null.
    if (isLoadMonitoring()) {
      return OlapChattyRequest.loadMonitoringSchema;
    }
    return null;
  }

  @Nullable
  public OlapRequestVerbosity getVerbosity() {
    return verbosity;
  }

  public void setVerbosity(@Nullable OlapRequestVerbosity verbosity) {
    this.verbosity = verbosity;
  }

  @Nullable
  public String getMdxForCancelReport() {
    return null;
  }

  public boolean isMonitoredForTimeout() {
    return false;
  }

  public boolean isSchemaLifeCycle() {
    return false;
  }

  @Nullable
  public String getSchemaLifeCycleName() {
    return null;
  }

  public boolean isForAllSchemas() {
    return false;
  }

  @Nullable
  public String getSchemaName() {
    return null;
  }

  public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
    return DorveFenSchemaAccessLockMode.NONE;
  }

  @Nullable
  public OlapFile getSchemaFactoryFileName(UxServerRequestContext context) {
    return null;
  }

  @Nullable
  public String getSchemaOfflineSnapshotName() {
    return null;
  }

  public boolean isCreateOfflineOnly() {
    return false;
  }

  public boolean isLoadSchema() {
    return false;
  }

  public boolean isFullLoadSchema() {
    return false;
  }

  public boolean isUnloadSchema() {
    return false;
  }

  public boolean isLoadPartitions() {
    return false;
  }

  public boolean isUnloadPartitions() {
    return false;
  }

  public boolean isLoadMeasureGroup() {
    return false;
  }

  public void initialize(UxServerRequestContext requestContext) {
  }

  /**
   * Declared final, so every query passes through the missing check, authorization and attach
   * steps; subclasses change behaviour only through executeQuery and the hooks.
   */
  public final UxReply execute(UxQueryContext queryContext) {
    boolean isLixMissing = queryContext.isMissing();
    // The missing check runs before assertAuthorized, so the missing reply is produced without any
    // authorization check.
    if (isLixMissing && !isAcceptedForMissing()) {
      return executeForMissing(queryContext);
    }

    try {
      // Authorization precedes executeQuery, so a rejected request does no query work.
      meta.assertAuthorized(queryContext);

      UxReply reply = executeQuery(queryContext);

      // REST API callers and replies that are not UxPayloadReply skip every attach step and get
      // the reply exactly as executeQuery built it.
      if (!queryContext.isForRestApi() && reply instanceof UxPayloadReply) {
        // questi sono applicabili solo per le reply di tipo UxPayloadReply
        attachOOM(queryContext, (UxPayloadReply) reply);
        // The OOM note is attached first; the use case, use cases and apps hooks are empty here
        // and only add content when a subclass overrides them.
        attachUseCaseAdditionalInfo(queryContext, (UxPayloadReply) reply);
        attachUseCase(queryContext, (UxPayloadReply) reply);
        attachUseCases(queryContext, (UxPayloadReply) reply);
        attachApps(queryContext, (UxPayloadReply) reply);
      }

      return reply;
    } catch (OlapRoleAuthorizationException |
             OlapRoleAuthorizationRuntimeException e) {
      OlapLoggers.UX_REQUEST.error("[UX] auth. error", e);
      // The failure is logged on UX_REQUEST, then the error read from the exception through its
      // ICdException view becomes the error reply.
      return UxReply.error(queryContext, ((ICdException) e).getError());
    }
  }

  /**
   * Builds the reply from the translated app title, the user's role and name, the logout action
   * and the register action.
   */
  private UxReply executeForMissing(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();

    String appTitle = babylon.translate("appConsoleTitle");
    String roleName = queryContext.getUserRoleName();
    String userName = queryContext.getUserName();

    List<UxAction> actions = new ArrayList<>();
    UxAction logout = UxLogoutQueryMeta.createAction(queryContext);
    // createAction can yield null, in which case the action list stays empty and the reply offers
    // no logout.
    if (logout != null) {
      actions.add(logout);
    }

    UxAction register = UxRegisterLixQueryMeta.createAction(queryContext);

    return UxReply.success(new UxConsoleInitDataMissingReplyPayload(
        appTitle,
        roleName, userName,
        actions,
        register));
  }

  protected abstract UxReply executeQuery(UxQueryContext queryContext);

  protected void attachOOM(
      UxQueryContext queryContext,
      UxPayloadReply reply
  ) {
    // The static OlapOOM.oom flag is read each time a reply is built, so the note appears only
    // while the flag is set.
    if (OlapOOM.oom) {
      UxBabylonService babylon = queryContext.getUxBabylonService();
      reply.withOOM(babylon.translate("oom"));
    }
  }

  protected void attachUseCaseAdditionalInfo(
      UxQueryContext queryContext,
      UxPayloadReply reply
  ) {
  }

  protected void attachUseCase(
      UxQueryContext queryContext,
      UxPayloadReply reply
  ) {
  }

  protected void attachUseCases(
      UxQueryContext queryContext,
      UxPayloadReply reply
  ) {
  }

  protected void attachApps(
      UxQueryContext queryContext,
      UxPayloadReply reply
  ) {
  }

  /**
   * If neither a searcher nor filters apply, the same list instance is returned, uncopied and
   * possibly null. Otherwise a new list holds only the rows that pass both; a null input then
   * gives an empty list.
   */
  protected <ROW> List<ROW> filter(
      @Nullable UxTableOptions tableOptions,
      @Nullable UxTableRowSearcher searcher,
      @Nullable UxFilterMetas filterMetas,
      List<ROW> rows
  ) {
    // i filtri e la searchBox sono applicati da java
    UxTableSearcher rowSearcher = setupRowSearcher(tableOptions, searcher);
    UxRowFilters rowFilters = setupRowFilters(tableOptions, filterMetas);
    if (rowSearcher == null && rowFilters == null) {
      return rows;
    }

    List<ROW> filteredRows = new ArrayList<>();
    if (rows != null) {
      for (ROW row : rows) {
        // A row is dropped if either the search or the filters reject it.
        if ((rowSearcher != null && !rowSearcher.isAccepting(row)) ||
            (rowFilters != null && !rowFilters.isAccepting(row))) {
          continue;
        }
        filteredRows.add(row);
      }
    }

    return filteredRows;
  }

  /**
   * Returns null when the options, the metas or the filter list is missing or empty.
   */
  @Nullable
  public UxRowFilters setupRowFilters(@Nullable UxTableOptions tableOptions, @Nullable UxFilterMetas filterMetas) {
    if (tableOptions == null || filterMetas == null) {
      return null;
    }
    List<UxFilterValue> filters = tableOptions.getFilter();
    if (filters == null || filters.isEmpty()) {
      return null;
    }

    List<UxFilterMeta> filterMetas_ = new ArrayList<>();
    // Each filter value is looked up by name, so the meta list runs parallel to the filter list,
    // with the same order and length, and holds whatever getMeta returns.
    for (UxFilterValue filter : filters) {
      filterMetas_.add(filterMetas.getMeta(filter.getName()));
    }

    return new UxRowFilters(filterMetas_, filters);
  }

  @Nullable
  public UxTableSearcher setupRowSearcher(@Nullable UxTableOptions tableOptions, @Nullable UxTableRowSearcher searcher) {
    // Returns null when there are no options, no searcher, or empty search text, so filter then
    // skips the search.
    if (tableOptions == null || searcher == null) {
      return null;
    }
    String searchText = tableOptions.getSearchText();
    if (CdStringUtils.isEmpty(searchText)) {
      return null;
    }

    return new UxTableSearcher(searchText, searcher);
  }

  protected static OlapPath setupOlapPath(@Nullable String path) {
    // A null or empty path maps to the root path.
    if (CdStringUtils.isEmpty(path)) {
      return OlapPath.ROOT;
    }
    return OlapPath.createFromSimplePath(path);
  }

  protected static OlapPath setupOlapPath(@Nullable UxDocsEntryPath path) {
    // A null entry path maps to the root path; otherwise the entry path does its own conversion.
    if (path == null) {
      return OlapPath.ROOT;
    }
    return path.toOlapPath();
  }

  @Nullable
  public CdVersion getVersion() {
    return version;
  }

  public void setVersion(@Nullable CdVersion version) {
    this.version = version;
  }

  // gvi info
  public void setGviInfo(String windowUId, String widgetUId, Long timestamp) {
    this.windowUId = windowUId;
    this.widgetUId = widgetUId;
    this.timestamp = timestamp;
  }

  @Nullable
  public String getWindowUId() {
    return windowUId;
  }

  @Nullable
  public String getWidgetUId() {
    return widgetUId;
  }

  @Nullable
  public Long getTimestamp() {
    return timestamp;
  }
}
