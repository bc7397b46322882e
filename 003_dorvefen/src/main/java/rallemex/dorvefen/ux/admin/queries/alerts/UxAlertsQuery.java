/*
 * Builds the admin table of alert scheduler job definitions. executeQuery first asks the alerts
 * scheduler for errors from applying its definitions, and if there are any it replies with them as
 * validation errors. Otherwise it attaches a UxScheduledJob to each definition, filters the
 * definitions, and turns each remaining one into a row through createRow. Both the status filter
 * and createRow read that attached scheduled info, so it has to be set before filtering. The reply
 * carries the table meta and the table, and attachUseCase adds the Alerts admin use case.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJobStatus;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.filter.UxEnumFilterType;
import rallemex.dorvefen.ux.common.filter.UxFilterMeta;
import rallemex.dorvefen.ux.common.filter.UxFilterMetas;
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
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxAlertsQuery extends UxAbstractSchedulerQuery {

  /**
   * Paging, sorting and filter options sent by the client. The field may be null and is passed as
   * it stands to filter and to extendWithMissings.
   */
  @Nullable private final UxTableOptions tableOptions;

  protected UxAlertsQuery(final UxQueryMeta meta,
                          final OlapRequestId requestId,
                          @Nullable final UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(final UxQueryContext queryContext) {
    final UxBabylonService babylon = queryContext.getUxBabylonService();
    final DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.ALERTS);
    final OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    // A null or empty error list means the definitions were applied, and the table is built. Any
    // error at all replaces the whole table with a validation-error reply.
    final List<OlapContextualError> errors = scheduler.getApplyDefinitionErrors(rContext);
    if (errors != null && !errors.isEmpty()) {
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), errors));
    }
    // The header keys are in the same order as the five cells that createRow adds: schema, name,
    // status, errors, nextTriggerTime.
    final UxTableHeaders header = UxTableHeaders.create(babylon,
                                                        "schema",
                                                        "name",
                                                        "status",
                                                        "errors",
                                                        "nextTriggerTime"
    );
    // Both filters read DorveFenSchedulerAlertJobDefinition rows. The schema filter uses the
    // schema name. The status filter uses the status of the attached job, and gives null when no
    // job was attached.
    final UxFilterMetas filterMetas = new UxFilterMetas(
        new UxFilterMeta<>(
            "schema",
            babylon.translate("filterAlertSchema"),
            DorveFenSchedulerAlertJobDefinition::getSchemaName
        ),
        new UxFilterMeta<>(
            "status",
            babylon.translate("filterAlertStatus"),
            UxEnumFilterType.create(babylon, UxScheduledJobStatus.class),
            row -> {
              // This read only works because the loop below sets the scheduled info on every
              // definition before filter is called.
              final UxScheduledJob job = (UxScheduledJob) row.getScheduledInfo();
              return job != null ? job.getStatus() : null;
            }
        )
    );
    // Free-text search accepts a row when the inherited isContaining finds the search text in its
    // schema name or its alert name.
    final UxTableRowSearcher searcher = new UxTableRowSearcher<DorveFenSchedulerAlertJobDefinition>() {
      @Override
      public boolean isAccepting(final DorveFenSchedulerAlertJobDefinition row, final String searchText) {
        return isContaining(searchText, row.getSchemaName(), row.getAlertName());
      }
    };
    final List<DorveFenSchedulerJobDefinition> definitions_ = scheduler.getScheduleJobDefinitions(rContext);
    // Mutates the definitions returned by the scheduler by storing a UxScheduledJob built from
    // each definition's runtime scheduled job.
    for (final DorveFenSchedulerJobDefinition definition : definitions_) {
      definition.setScheduledInfo(UxScheduledJob.create(queryContext,
                                                        scheduler.getScheduledJob(rContext, definition)
      ));
    }
    // The inherited filter gets the raw options, which may be null, together with the searcher and
    // the filter metas.
    final List<DorveFenSchedulerJobDefinition> definitions = filter(tableOptions, searcher, filterMetas, definitions_);
    // The count is taken after filtering, so it covers only the definitions that passed the search
    // and the filters.
    final int totalRowCount = definitions.size();
    // Combines the client options with defaults for the first page, sorted by name ascending. The
    // defaults get the filtered row count.
    final UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
                                                                     UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(),
                                                                                                                   "name",
                                                                                                                   UxTableSortType.asc,
                                                                                                                   totalRowCount)
    );
    // Every filtered definition becomes a row here. This method does not cut the list down to a
    // page.
    final List<UxTableRow> rows = new ArrayList<>();
    for (final DorveFenSchedulerJobDefinition definition : definitions) {
      rows.add(createRow(queryContext, definition));
    }
    final UxTable table = UxTable.create(options, header, rows);
    // searcher is never null at this point, so the table meta always reports search as available.
    final UxTableMeta tableMeta = new UxTableMeta(searcher != null, filterMetas);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(tableMeta, table));
  }

  /**
   * Casts to the alert definition and reads the UxScheduledJob attached in executeQuery. The job
   * may be null, and each cell then falls back to a null, "no", "-" or -1 value. The row gets the
   * ERROR style only when the job reports errors; otherwise the style is null.
   */
  private static UxTableRow createRow(final UxQueryContext context, final DorveFenSchedulerJobDefinition definition) {
    final UxBabylonService babylon = context.getUxBabylonService();
    final DorveFenSchedulerAlertJobDefinition alert = (DorveFenSchedulerAlertJobDefinition) definition;
    final UxScheduledJob job = (UxScheduledJob) alert.getScheduledInfo();
    final List<UxTableCell> cells = new ArrayList<>();
    cells.add(new UxTableCell(alert.getSchemaName()));
    // With no job the use case gets a null latest request UUID. Its alert uuid and name still come
    // from the definition.
    final String latestRequestUuid = job != null ? job.getLatestRequestUUID() : null;
    final UxUseCase useCase = UxAlertQueryMeta.createUseCase(context,
                                                             alert.getUuid(),
                                                             alert.getAlertName(),
                                                             latestRequestUuid
    );
    cells.add(new UxTableCell(alert.getAlertName(), useCase));
    final UxScheduledJobStatus status = job != null ? job.getStatus() : null;
    // The cell shows the translated enum label and keeps the raw status as its value. When there
    // is no status, both are null.
    cells.add(new UxTableCell(status != null
                              ? babylon.translateEnum(UxScheduledJobStatus.class, status.name())
                              : null
    ).withValue_(status));
    final boolean hasErrors = job != null && job.hasErrors();
    cells.add(new UxTableCell(hasErrors ? babylon.translate("yesL") : babylon.translate("noL")));
    // For example, a definition with no job shows "-" with value -1.
    final String nextTriggerTime = job != null ? job.getNextTriggerTime() : "-";
    final long nextTriggerTimeMS = job != null ? job.getNextTriggerTimeMS() : -1L;
    cells.add(new UxTableCell(nextTriggerTime).withValue_(nextTriggerTimeMS));
    final UxStyleLevel styleLevel = hasErrors ? UxStyleLevel.ERROR : null;
    return new UxTableRow(cells).withStyle(styleLevel);
  }

  @Override
  protected void attachUseCase(final UxQueryContext queryContext, final UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.Alerts));
  }

}
