package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineRestoreSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapRestoreSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Loads a schema from one of its backups (the latest valid one when no backup is named),
 * optionally waiting for or cancelling the requests using it.
 */
public class UxRestoreBackupQuery extends UxAbstractSchemaQuery {

  private final String schemaName;
  @Nullable
  private final String backupName;
  private final int waitS;
  private final int cancelS;

  protected UxRestoreBackupQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, @Nullable String backupName, int waitS, int cancelS) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.backupName = backupName;
    this.waitS = waitS;
    this.cancelS = cancelS;
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public boolean isSchemaLifeCycle() {
    return true;
  }

  @Override
  public String getSchemaLifeCycleName() {
    return schemaName;
  }

  /**
   * Counts as a schema load for the life-cycle handling, the same as LoadSchema.
   */
  @Override
  public boolean isLoadSchema() {
    return true;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A restore still needs the schema's factory file. Without one the request fails with
    // FILE_NOT_FOUND before any backup is looked at.
    File factoryFile = queryContext.getOlapEngineComponent().getSchemaFactoryFile(queryContext.asRuntimeContext(), schemaName);
    if (factoryFile == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName));
    }
    OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
    // A named backup selects TIMESTAMP and no name selects LATEST. The cluster flag comes from the
    // request context, while the "n/a" and false arguments are fixed.
    OlapEngineRestoreSchemaParams params = new OlapEngineRestoreSchemaParams(requestContext.isInCluster(), "n/a", factoryFile, schemaName,
        backupName, backupName != null ? S_RestoreMode.TIMESTAMP : S_RestoreMode.LATEST, false, waitS, cancelS);
    OlapSchemaLifeCycleStatus status = new OlapRestoreSchemaHelper(requestContext).restoreSchema(params);
    return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
  }
}
