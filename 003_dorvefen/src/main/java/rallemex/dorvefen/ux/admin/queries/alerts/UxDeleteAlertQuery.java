/*
 * Deletes one alert definition by uuid through the alerts scheduler. A scheduler definition error
 * is logged and turned into a DELETE_ERROR validation reply carrying the scheduler's translated
 * message.
 */
package rallemex.dorvefen.ux.admin.queries.alerts;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionError;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenScheduler;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

public class UxDeleteAlertQuery extends UxAbstractSchedulerQuery {

  @Nullable
  private String uuid;

  protected UxDeleteAlertQuery(final UxQueryMeta meta, final OlapRequestId requestId, @Nullable final String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(final UxQueryContext queryContext) {
    // A null or empty uuid is treated as a successful action, and the scheduler is never called.
    if (uuid == null || CdStringUtils.isEmpty(uuid)) {
      return UxReply.actionSuccess();
    }
    final DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.ALERTS);
    try {
      // Passes the runtime context, the requesting user name, null for the third argument, and the
      // uuid of the definition to delete.
      scheduler.deleteJobDefinitionX(queryContext.asRuntimeContext(),
                                     queryContext.getUserName(),
                                     null,
                                     uuid
      );
      return UxReply.actionSuccess();
    } catch (final DorveFenSchedulerDefinitionErrorException ex) {
      // The full exception goes to the scheduler log. The client receives only the translated
      // message under the DELETE_ERROR code.
      OlapLoggers.SCHEDULER.error("[ALERT] delete alert [" + uuid + "] error", ex);
      final DorveFenSchedulerDefinitionError error = new DorveFenSchedulerDefinitionError(
          DorveFenSchedulerDefinitionErrorCode.DELETE_ERROR,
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
