package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJobStatus;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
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
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The schedules of the schemas (reloads, ...): description, status and next run.
 */
public class UxSchemasScheduleQuery extends UxAbstractSchedulerQuery {

  /**
   * Paging, sorting and search sent by the client; may be null, in which case the defaults below
   * fill in.
   */
  @Nullable
  private final UxTableOptions tableOptions;

  protected UxSchemasScheduleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.SCHEMAS);
    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    // If applying the definitions failed, only those errors are returned and no table is built.
    List<OlapContextualError> errors = scheduler.getApplyDefinitionErrors(rContext);
    if (errors != null && !errors.isEmpty()) {
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), errors));
    }

    UxTableHeaders header = UxTableHeaders.create(babylon, "description", "status", "errors", "nextTriggerTime");
    // Search matches the description only.
    UxTableRowSearcher searcher = new UxTableRowSearcher<DorveFenSchedulerJobDefinition>() {
      @Override
      public boolean isAccepting(DorveFenSchedulerJobDefinition row, String searchText) {
        return isContaining(searchText, row.getDescription());
      }
    };

    // Scheduled info is attached to every definition before filtering. The row loop below reads it
    // back and casts it to UxScheduledJob.
    List<DorveFenSchedulerJobDefinition> all = scheduler.getScheduleJobDefinitions(rContext);
    for (DorveFenSchedulerJobDefinition definition : all) {
      definition.setScheduledInfo(UxScheduledJob.create(queryContext, scheduler.getScheduledJob(rContext, definition)));
    }
    List<DorveFenSchedulerJobDefinition> definitions = filter(tableOptions, searcher, null, all);
    // Defaults: first page, sorted ascending by description, built from the filtered count.
    UxTableOptions options = UxTableOptions.extendWithMissings(tableOptions,
        UxTableOptions.createForFirstPageWithDefaults(queryContext.getApi(), "description", UxTableSortType.asc, definitions.size()));

    List<UxTableRow> rows = new ArrayList<>();
    for (DorveFenSchedulerJobDefinition definition : definitions) {
      UxScheduledJob job = (UxScheduledJob) definition.getScheduledInfo();
      // A definition without a scheduled job shows no status, "no" errors and a next trigger of
      // "-".
      UxScheduledJobStatus status = job != null ? job.getStatus() : null;
      boolean hasErrors = job != null && job.hasErrors();
      List<UxTableCell> cells = new ArrayList<>();
      cells.add(new UxTableCell(definition.getDescription()));
      cells.add(new UxTableCell(status != null ? babylon.translateEnum(UxScheduledJobStatus.class, status.name()) : null).withValue_(status));
      cells.add(new UxTableCell(hasErrors ? babylon.translate("yesL") : babylon.translate("noL")));
      // Shown text and raw value differ: the raw value is in milliseconds, or -1 when there is no
      // job.
      cells.add(new UxTableCell(job != null ? job.getNextTriggerTime() : "-").withValue_(job != null ? job.getNextTriggerTimeMS() : -1L));
      // Rows with errors are styled as ERROR.
      rows.add(new UxTableRow(cells).withStyle(hasErrors ? UxStyleLevel.ERROR : null));
    }
    UxTable table = UxTable.create(options, header, rows);
    return UxReply.success(new UxTableWithUseCasesReplyPayload(new UxTableMeta(true, null), table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // Always the list use case, whatever executeQuery returned.
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.SchemasSchedule));
  }
}
