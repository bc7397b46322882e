package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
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
 * A new (empty) alert to edit, with the action saving it.
 */
public class UxCreateAlertQuery extends UxAbstractSchedulerQuery {

  protected UxCreateAlertQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.ALERTS);
    // The revision the new alert is based on, checked when it is saved.
    int revNumber = scheduler.getCurrentRevNumber(queryContext.asRuntimeContext());

    // A default-constructed definition is the empty alert. The model carries revNumber so the
    // later save can compare it.
    UxModel model = queryContext.convertToUxModel(revNumber, new DorveFenSchedulerAlertJobDefinition());
    // With create true and no uuid, the save URL has no uuid parameter and the caption key is
    // SaveAlert.create.
    UxAction save = UxSaveAlertQueryMeta.createAction(queryContext, true, null);
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  /**
   * getUseCase may give null here, as the metas' createAction methods show.
   */
  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.CreateAlert));
  }
}
