package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.utils.UxUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces the definitions of a scheduler by those of the edited file and schedules them; refused
 * when the definitions changed since the revision the file was read at.
 */
public class UxSaveSchedulerFileQuery extends UxAbstractSchedulerQuery {

  private final DorveFenSchedulerKind kind;
  /**
   * May be null; it is passed unchanged to the import.
   */
  @Nullable
  private final Integer revNumber;
  private final String content;

  public UxSaveSchedulerFileQuery(UxQueryMeta meta, OlapRequestId requestId, DorveFenSchedulerKind kind, @Nullable Integer revNumber, String content) {
    super(meta, requestId);
    this.kind = kind;
    this.revNumber = revNumber;
    this.content = content;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The text is encoded as UTF-8 for the import stream. The revision lets the scheduler refuse a
    // file read at an older revision.
    try {
      queryContext.getScheduler(kind).importAndScheduleDefinition(queryContext.asRuntimeContext(), revNumber,
          new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
      return UxReply.actionSuccess();
    } catch (DorveFenSchedulerDefinitionErrorException ex) {
      OlapLoggers.SCHEDULER.error(kind.logName() + " save definitions file error", ex);
      return UxReply.validationErrors(UxUtils.setupValidationResult(queryContext, queryContext.getOlapBabylonService(), ex.getError()));
    }
  }
}
