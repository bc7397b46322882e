package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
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
 * Sends one backup of a schema, exported as a single file, as an attachment.
 */
public class UxDownloadBackupQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;
  @Nullable
  private final String backupName;

  protected UxDownloadBackupQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName, @Nullable String backupName) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.backupName = backupName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Missing names get a FILE_NOT_FOUND reply, not a parser error. The message shows "null" for
    // the absent part, e.g. "sales/null" when only the schema is sent.
    if (schemaName == null || backupName == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName + "/" + backupName));
    }
    File file;
    try {
      // An I/O failure while exporting becomes a FILE_IO_ERROR reply that carries the exception
      // message; nothing is attached.
      file = queryContext.getOlapEngineRequestContext().getOrCreateBackupManager().exportBackup(schemaName, backupName);
    } catch (IOException ex) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, ex.getMessage()));
    }
    // The MIME type follows the extension of the exported file. The reply is an attachment,
    // matching isReplyAttached on the meta.
    String mimeType = queryContext.getMimeTypeByExtension(file.getName());
    return new UxAttachmentReply(UxFileWrapper.forFile(file, mimeType), null);
  }
}
