/*
 * Serves a schema definition file as a download. executeQuery resolves the requested name into a
 * schema factory file through the query context, looks up a MIME type from the file's name, and
 * wraps the file in an attachment reply. An empty name, or one that does not resolve, produces a
 * file-not-found error reply instead.
 */
package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.utils.UxFileWrapper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxDownloadSchemaFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaFile;
  /**
   * Set during executeQuery, not at construction, and it stays null when the name is empty.
   */
  @Nullable
  private OlapFile file;

  protected UxDownloadSchemaFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaFile) {
    super(meta, requestId);
    this.schemaFile = schemaFile;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    if (!CdStringUtils.isEmpty(schemaFile)) {
      // A null return from the context falls through to the file-not-found reply below.
      file = queryContext.createSchemaFactoryFile(false, schemaFile);
    }
    if (file == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaFile));
    }

    String mimeType = queryContext.getMimeTypeByExtension(file.getName());
    // The wrapper gets the requested name as given, alongside the resolved file and its MIME type.
    UxFileWrapper wrapper = UxFileWrapper.forOlapFile(file, schemaFile, mimeType, false);

    return new UxAttachmentReply(wrapper, null);
  }
}
