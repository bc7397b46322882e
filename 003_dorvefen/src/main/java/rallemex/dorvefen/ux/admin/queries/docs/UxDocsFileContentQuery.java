package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.common.exception.CdError;
import rallemex.common.io.CdStringWriter;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a document of a docs repository as text, with the action saving it when the
 * document is editable and not truncated (content larger than the server shows).
 */
public class UxDocsFileContentQuery extends UxAbstractDocsQuery {

  protected UxDocsFileContentQuery(UxQueryMeta meta, OlapRequestId requestId, UxDocsRepositoryType type, @Nullable UxDocsEntryPath path) {
    super(meta, requestId, type, path);
  }

  @Override
  protected UxReply doExecuteQuery(UxQueryContext queryContext, OlapDocsRepository repository, IOlapDocsRequestContext docsContext)
      throws OlapDocsErrorException {
    OlapDocsEntity entity = repository.getEntity(docsContext, path, true);
    // A missing entry, a folder and a document without a file all yield FILE_NOT_FOUND.
    if (!(entity instanceof OlapDocsDoc doc) || doc.getDocFile() == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, path.toSimplePath()));
    }
    try {
      // Reads at most the server's GUI visualization limit. Beyond it the writer flags the size as
      // exceeded rather than failing.
      CdStringWriter content = doc.getDocFile().getContentAsString(queryContext.getServerProperties().getMaxFileSizeForGuiVisualization());
      // Truncated content gets no save action, since the client then holds only the first part of
      // the document.
      boolean editable = doc.isFileEditable() && !doc.isReadOnly() && !content.isMaxSizeExceeded();
      UxAction save = editable ? UxDocsSaveFileContentQueryMeta.createAction(queryContext, type, path) : null;
      // The whole reply, including content.toString(), is built before the finally block disposes
      // the file.
      return UxReply.success(new FileContent(doc.getCaption(), doc.getMimeType(), content.toString(), content.isMaxSizeExceeded(), save));
    } finally {
      // Disposed even when reading throws.
      doc.getDocFile().dispose();
    }
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(UxDocsFileContentQueryMeta.createUseCase(queryContext, type, path));
  }

  /**
   * No Java code reads these fields; they are carried only as the reply payload, hence the
   * suppressed warning.
   */
  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String fileName;
    @Nullable
    private final String mimeType;
    private final String content;
    private final boolean truncated;
    @Nullable
    private final UxAction save;

    FileContent(String fileName, @Nullable String mimeType, String content, boolean truncated, @Nullable UxAction save) {
      this.fileName = fileName;
      this.mimeType = mimeType;
      this.content = content;
      this.truncated = truncated;
      this.save = save;
    }
  }
}
