package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a schema file (relative to the schemas directory).
 */
public class UxDeleteSchemaFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaFile;

  protected UxDeleteSchemaFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaFile) {
    super(meta, requestId);
    this.schemaFile = schemaFile;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapFile file = schemaFile != null ? queryContext.createSchemaFactoryFile(false, schemaFile) : null;
    // A null parameter and a file that cannot be created both answer FILE_NOT_FOUND.
    // String.valueOf shows a null name as "null".
    if (file == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(schemaFile)));
    }
    // Deleted through the VFS of the file's own file system. A false result answers FILE_IO_ERROR.
    if (!file.getFileSystem().getVfs().delete(file.__getUnderlying())) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, schemaFile));
    }
    // Logged, with the acting user, only after the delete succeeded.
    OlapLoggers.UX_REQUEST.info("[UX] schema file [" + schemaFile + "] deleted by [" + queryContext.getUserName() + "]");
    return UxReply.actionSuccess();
  }
}
