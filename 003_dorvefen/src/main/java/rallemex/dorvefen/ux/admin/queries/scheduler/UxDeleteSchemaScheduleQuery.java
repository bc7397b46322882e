package rallemex.dorvefen.ux.admin.queries.scheduler;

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

import org.jetbrains.annotations.Nullable;

/**
 * Deletes one schedule of the SCHEMAS scheduler, identified by its UUID; nothing to do without
 * one.
 */
public class UxDeleteSchemaScheduleQuery extends UxAbstractSchedulerQuery {

  /**
   * Taken as sent; may be null or empty.
   */
  @Nullable
  private final String uuid;

  protected UxDeleteSchemaScheduleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A missing uuid is not an error. The reply is a success and the scheduler is never called.
    if (CdStringUtils.isEmpty(uuid)) {
      return UxReply.actionSuccess();
    }
    DorveFenScheduler scheduler = queryContext.getScheduler(DorveFenSchedulerKind.SCHEMAS);
    try {
      scheduler.deleteJobDefinitionX(queryContext.asRuntimeContext(), queryContext.getUserName(), null, uuid);
      return UxReply.actionSuccess();
    } catch (DorveFenSchedulerDefinitionErrorException ex) {
      OlapLoggers.SCHEDULER.error("[SCHEDULER] delete schema schedule [" + uuid + "] error", ex);
      DorveFenSchedulerDefinitionError error = new DorveFenSchedulerDefinitionError(DorveFenSchedulerDefinitionErrorCode.DELETE_ERROR,
          ex.getError().asMessage(queryContext.getOlapBabylonService()));
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), error));
    }
  }
}
