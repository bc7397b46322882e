package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerLoadSchemaJobDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionError;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.server.scheduler.validation.DorveFenSchedulerDefinitionValidator;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Validates a client-sent schema load schedule, then saves it and schedules it on the SCHEMAS
 * scheduler.
 */
public class UxSaveSchemaScheduleQuery extends UxAbstractSchedulerQuery {

  /**
   * The edited schedule as sent back by the client; null when the parameter is absent.
   */
  @Nullable
  private final UxModel model;

  protected UxSaveSchemaScheduleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxModel model) {
    super(meta, requestId);
    this.model = model;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    if (model == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "model"));
    }
    // The client model must convert into a schema load definition; any other type is refused as a
    // type mismatch.
    Object definition = queryContext.convertToServerModel(model);
    if (!(definition instanceof DorveFenSchedulerLoadSchemaJobDefinition)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_TYPE_MISMATCH, "model", model.getType(), "schedule"));
    }
    DorveFenSchedulerLoadSchemaJobDefinition schedule = (DorveFenSchedulerLoadSchemaJobDefinition) definition;
    try {
      // Scheduled info is the runtime status that UxSchemaScheduleQuery attaches for display. It
      // is cleared so that a client-sent value never reaches validation or the save.
      schedule.setScheduledInfo(null);
      DorveFenSchedulerDefinitionValidator.validateDefinition(null, schedule, true);
    } catch (OlapContextualBigException ex) {
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), ex.getErrors()));
    }
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.SCHEMAS);
    try {
      // The revision the model was built at is passed along with the definition.
      scheduler.saveAndScheduleJobDefinition(queryContext.asRuntimeContext(), queryContext.getUserName(), model.getRevNumber(), schedule);
      return UxReply.actionSuccess();
    } catch (DorveFenSchedulerDefinitionErrorException ex) {
      OlapLoggers.SCHEDULER.error("[SCHEDULER] save schema schedule [" + schedule.getUuid() + "] error", ex);
      DorveFenSchedulerDefinitionError error = new DorveFenSchedulerDefinitionError(DorveFenSchedulerDefinitionErrorCode.SAVE_ERROR,
          ex.getError().asMessage(queryContext.getOlapBabylonService()));
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), error));
    }
  }
}
