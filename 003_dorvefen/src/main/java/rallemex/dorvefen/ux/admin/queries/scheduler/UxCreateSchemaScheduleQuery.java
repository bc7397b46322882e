package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * A new (empty) schema load schedule to edit, with the action saving it.
 */
public class UxCreateSchemaScheduleQuery extends UxAbstractSchedulerQuery {

  protected UxCreateSchemaScheduleQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Schema load schedules live in their own scheduler.
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.SCHEMAS);
    // The revision the new schedule is based on, checked when it is saved.
    int revNumber = scheduler.getCurrentRevNumber(queryContext.asRuntimeContext());

    // An empty job definition gives the form its starting values; no existing schedule is passed,
    // since this one is new.
    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, revNumber, null, new DorveFenSchedulerLoadSchemaJobDefinition().setupForEmptyModel());
    // The save action is built for a new schedule, matching the empty model above.
    UxAction save = UxSaveSchemaScheduleQueryMeta.createAction(queryContext, true, null);
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.CreateSchemaSchedule));
  }
}
