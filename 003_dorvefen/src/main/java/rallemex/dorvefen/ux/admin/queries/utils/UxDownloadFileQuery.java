package rallemex.dorvefen.ux.admin.queries.utils;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;
import java.util.function.Function;

/**
 * Sends a definition file of the server (roles, users, ...) as an attachment; the file is found
 * from the directories of the tenant of the user.
 */
public class UxDownloadFileQuery extends UxAdminQuery {

  private final Function<UxQueryContext, File> file;

  public UxDownloadFileQuery(UxQueryMeta meta, OlapRequestId requestId, Function<UxQueryContext, File> file) {
    super(meta, requestId);
    this.file = file;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Resolved from the context of each request, so the directories of the requesting user are
    // used.
    File found = file.apply(queryContext);
    // A missing file, or a directory, is answered with FILE_NOT_FOUND, giving only its name.
    if (!found.isFile()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, found.getName()));
    }
    // The file is always sent as XML.
    return new UxAttachmentReply(UxFileWrapper.forFile(found, "application/xml"), null);
  }
}
