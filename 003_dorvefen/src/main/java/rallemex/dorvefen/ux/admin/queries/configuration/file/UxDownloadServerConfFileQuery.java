package rallemex.dorvefen.ux.admin.queries.configuration.file;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;

/**
 * Sends a configuration file of the server as an attachment.
 */
public class UxDownloadServerConfFileQuery extends UxAdminQuery {

  private final UxServerConfFileType type;

  protected UxDownloadServerConfFileQuery(UxQueryMeta meta, OlapRequestId requestId, UxServerConfFileType type) {
    super(meta, requestId);
    this.type = type;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Same lookup as the content view, so both serve the same file for a type.
    File file = UxServerConfFileQuery.lookupFile(queryContext, type);
    if (file == null || !file.isFile()) {
      // Null (Unknown type, or no server XML file) is reported by type name; a path that is not a
      // regular file is reported by its path.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, file != null ? file.getPath() : type.name()));
    }
    String mimeType = queryContext.getMimeTypeByExtension(file.getName());
    // The mime type comes from the file extension, e.g. .xml.
    return new UxAttachmentReply(UxFileWrapper.forFile(file, mimeType), null);
  }
}
