package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.embedded.DorveFenEngineHelper;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxDirectoryFiles;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Sends a log file of the server as an attachment.
 */
public class UxDownloadLogFileQuery extends UxAdminQuery {

  /**
   * Null when the request carries no "name" parameter; the query then answers FILE_NOT_FOUND.
   */
  @Nullable
  private final String name;

  protected UxDownloadLogFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String name) {
    super(meta, requestId);
    this.name = name;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    File directory = new File(DorveFenEngineHelper.getLogDirectoryValue());
    File file;
    try {
      // A null result means no file of that name in the log directory, which differs from an I/O
      // failure handled below.
      file = UxDirectoryFiles.find(directory, name);
    } catch (IOException ex) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    if (file == null) {
      // String.valueOf keeps a null name from failing here; the error text is then "null".
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(name)));
    }
    String mimeType = queryContext.getMimeTypeByExtension(file.getName());
    // The mime type comes from the extension of the found file, not from the requested name.
    return new UxAttachmentReply(UxFileWrapper.forFile(file, mimeType), null);
  }
}
