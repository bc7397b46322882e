/*
 * Saves an alert definition sent by the client. A missing model gives an error reply. Otherwise
 * the model is converted to a server alert definition, its scheduled info is cleared, and it is
 * validated, with any failure returned as validation errors. Only then is it saved and scheduled
 * under the client's revision number. A scheduler definition error is logged and returned as a
 * SAVE_ERROR validation reply.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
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
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class UxSaveAlertQuery extends UxAbstractSchedulerQuery {

  /**
   * The client model of the alert; it is null when the request carried none.
   */
  @Nullable
  private final UxModel model;

  public UxSaveAlertQuery(final UxQueryMeta meta,
                          final OlapRequestId requestId,
                          @Nullable final UxModel model) {
    super(meta, requestId);
    this.model = model;
  }

  @Override
  protected UxReply executeQuery(final UxQueryContext queryContext) {
    if (model == null) {
      // With no model there is nothing to convert, so this is a plain error reply rather than
      // validation errors. The empty Serializable array means the error has no message arguments.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.SCHEDULER_MISSING_ALERT_DEFINITION, new Serializable[0]));
    }
    // The cast assumes the converted model is an alert definition. Any other type throws
    // ClassCastException before validation.
    final DorveFenSchedulerAlertJobDefinition serverModel = (DorveFenSchedulerAlertJobDefinition) queryContext.convertToServerModel(model);
    try {
      // Drops any scheduled info the converted model carries, so only the definition itself is
      // validated and saved.
      serverModel.setScheduledInfo(null);
      // Validation failures arrive as OlapContextualBigException. Its whole error list is turned
      // into the validation result, and nothing is saved.
      DorveFenSchedulerDefinitionValidator.validateDefinition(null, serverModel, true);
    } catch (final OlapContextualBigException ex) {
      final UxValidationResult validation = UxUtils.setupValidationResult(queryContext,
                                                                          queryContext.getOlapBabylonService(),
                                                                          ex.getErrors()
      );
      return UxReply.validationErrors(validation);
    }
    final DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.ALERTS);
    try {
      // The revision number is read from the client model, not from the converted server model.
      final int revNumber = model.getRevNumber();
      scheduler.saveAndScheduleJobDefinition(queryContext.asRuntimeContext(),
                                             queryContext.getUserName(),
                                             revNumber,
                                             serverModel
      );
      return UxReply.actionSuccess();
    } catch (final DorveFenSchedulerDefinitionErrorException ex) {
      // Logs the alert name from the converted model. The client receives only the translated
      // scheduler message under the SAVE_ERROR code.
      OlapLoggers.SCHEDULER.error("[ALERT] save alert [" + serverModel.getAlertName() + "] error", ex);
      final DorveFenSchedulerDefinitionError error = new DorveFenSchedulerDefinitionError(
          DorveFenSchedulerDefinitionErrorCode.SAVE_ERROR,
          ex.getError().asMessage(queryContext.getOlapBabylonService())
      );
      final UxValidationResult validation = UxUtils.setupValidationResult(queryContext,
                                                                          queryContext.getOlapBabylonService(),
                                                                          error
      );
      return UxReply.validationErrors(validation);
    }
  }

}
