package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.fs.OlapAttachment;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads entries of a folder of a docs repository: a document as is, else a zip of them.
 */
public class UxDocsDownloadQuery extends UxAbstractDocsQuery {

  private final List<String> names;

  protected UxDocsDownloadQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path,
                                List<String> names) {
    super(meta, requestId, type, path);
    this.names = names;
  }

  /**
   * Downloads the named entries of the folder at path. A null attachment becomes FILE_NOT_FOUND on
   * the folder path, not on any single name.
   */
  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    OlapAttachment attachment = repository.download(docsContext, path, names);
    if (attachment == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, path.toSimplePath()));
    }
    // The attachment name is both the download file name and, by its extension, the source of the
    // MIME type. The file is handed to the wrapper as a temporary file.
    String name = attachment.getName();
    return new UxAttachmentReply(UxFileWrapper.forTmpFile(attachment.getFile(), name, repository.getMimeTypeByExtension(name)), name);
  }
}
