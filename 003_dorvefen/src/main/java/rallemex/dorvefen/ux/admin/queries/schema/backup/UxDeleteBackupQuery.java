package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes one backup of a schema.
 */
public class UxDeleteBackupQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;
  @Nullable
  private final String backupName;

  protected UxDeleteBackupQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName, @Nullable String backupName) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.backupName = backupName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null name skips the delete. A missing name and a false result from deleteBackup both reply
    // FILE_NOT_FOUND with "schema/backup", where a null part shows as "null".
    boolean deleted = schemaName != null && backupName != null
        && queryContext.getOlapEngineRequestContext().getOrCreateBackupManager().deleteBackup(schemaName, backupName);
    if (!deleted) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName + "/" + backupName));
    }
    return UxReply.actionSuccess();
  }
}
