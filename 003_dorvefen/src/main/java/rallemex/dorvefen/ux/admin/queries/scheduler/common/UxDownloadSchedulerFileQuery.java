package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;

/**
 * Sends the definition file of a scheduler (alerts, schema schedules) as an attachment.
 */
public class UxDownloadSchedulerFileQuery extends UxAbstractSchedulerQuery {

  private final DorveFenSchedulerKind kind;

  public UxDownloadSchedulerFileQuery(UxQueryMeta meta, OlapRequestId requestId, DorveFenSchedulerKind kind) {
    super(meta, requestId);
    this.kind = kind;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The file lives in the resolved scheduler directory, under the name the kind gives.
    File file = new File(queryContext.getResolvedDirectories().getSchedulerDirectory(), kind.fileName());
    // isFile is false both for a missing path and for a directory, and each case answers
    // FILE_NOT_FOUND.
    if (!file.isFile()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, kind.fileName()));
    }
    // Sent with the XML content type.
    return new UxAttachmentReply(UxFileWrapper.forFile(file, "application/xml"), null);
  }
}
