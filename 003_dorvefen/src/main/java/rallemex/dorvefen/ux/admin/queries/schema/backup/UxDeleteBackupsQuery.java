package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes the backups of a schema older than its latest valid one.
 */
public class UxDeleteBackupsQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;

  protected UxDeleteBackupsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    M_BackupManager manager = queryContext.getOlapEngineRequestContext().getOrCreateBackupManager();
    // With a null schema name the lookup is skipped, and the request ends as not found, the same
    // as a schema that has no valid backup.
    String latest = schemaName != null ? manager.getLatestValidBackup(schemaName) : null;
    if (latest == null) {
      // String.valueOf puts "null" in the message when no schema name was sent.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(schemaName)));
    }
    // This is reached only with a non-null schema name and an existing latest valid backup, which
    // is handed over as the point of reference for the deletion.
    manager.deleteBackups(schemaName, latest);
    return UxReply.actionSuccess();
  }
}
