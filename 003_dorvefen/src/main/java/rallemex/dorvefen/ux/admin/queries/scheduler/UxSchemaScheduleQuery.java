package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxScheduledJob;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Loads one schedule of the SCHEMAS scheduler by UUID for editing.
 */
public class UxSchemaScheduleQuery extends UxAbstractSchedulerQuery {

  @Nullable
  private final String uuid;
  /**
   * Set by executeQuery and read by attachUseCase. It stays null when the uuid is empty or
   * unknown.
   */
  @Nullable
  private DorveFenSchedulerJobDefinition schedule;

  protected UxSchemaScheduleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    if (CdStringUtils.isEmpty(uuid)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "uuid"));
    }
    OlapRuntimeContext rContext = queryContext.asRuntimeContext();
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.SCHEMAS);
    // The revision is read before the schedule, so the model never carries a revision newer than
    // what it shows.
    int revNumber = scheduler.getCurrentRevNumber(rContext);

    schedule = scheduler.getScheduleJobDefinition(rContext, uuid);
    if (schedule == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "uuid", uuid));
    }
    // Runtime status is attached for display only; the save query clears it again.
    schedule.setScheduledInfo(UxScheduledJob.create(queryContext, scheduler.getScheduledJob(rContext, uuid)));

    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, revNumber, null, schedule);
    // The save action carries this uuid, so saving edits the existing schedule.
    UxAction save = UxSaveSchemaScheduleQueryMeta.createAction(queryContext, false, uuid);
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // When loading failed the name is null, and the title then shows the uuid.
    reply.withUseCase(UxSchemaScheduleQueryMeta.createUseCase(queryContext, uuid, schedule != null ? schedule.getDescription() : null));
  }
}
