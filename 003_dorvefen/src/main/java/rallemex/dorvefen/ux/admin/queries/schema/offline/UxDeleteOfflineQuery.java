package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.schemas.OlapSnapshotFile;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes an offline snapshot (its directory in the offline directory).
 */
public class UxDeleteOfflineQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String offlineSnapshot;

  protected UxDeleteOfflineQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String offlineSnapshot) {
    super(meta, requestId);
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // When the lookup finds nothing, the reply is FILE_NOT_FOUND, and String.valueOf prints "null"
    // for an absent name.
    OlapSnapshotFile snapshot = UxOfflineSnapshots.lookup(queryContext, offlineSnapshot);
    if (snapshot == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(offlineSnapshot)));
    }
    boolean deleted = queryContext.getOlapEngineComponent().getDeployedSchemaDefFactoryHelper(queryContext.asRuntimeContext())
        .deleteOfflineSnapshot(snapshot.getDirectory());
    // A failed deletion is answered with FILE_IO_ERROR and is not logged; only a successful
    // deletion reaches the log line.
    if (!deleted) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_IO_ERROR, snapshot.getName()));
    }
    OlapLoggers.UX_REQUEST.info("[UX] deleted the offline snapshot [" + snapshot.getName() + "]");
    return UxReply.actionSuccess();
  }
}
