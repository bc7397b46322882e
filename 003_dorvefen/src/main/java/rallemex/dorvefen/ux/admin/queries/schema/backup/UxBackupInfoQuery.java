package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupActivityInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupDetailUI;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One backup of a schema as a property/value table: its status and activities, with the error of
 * its reading if any.
 */
public class UxBackupInfoQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;
  @Nullable
  private final String backupName;

  protected UxBackupInfoQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName, @Nullable String backupName) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.backupName = backupName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Both names are needed. If either is null the lookup is skipped and reported like an unknown
    // backup: FILE_NOT_FOUND with "schema/backup", where a null part shows as "null".
    M_BackupDetailUI detail = schemaName != null && backupName != null
        ? queryContext.getOlapEngineRequestContext().getOrCreateBackupManager().getBackupDetailUI(schemaName, backupName)
        : null;
    if (detail == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName + "/" + backupName));
    }
    UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    rows.add(UxTableRow.createAsPreValue("Schema", schemaName));
    rows.add(UxTableRow.createAsPreValue("Backup", backupName));
    // A detail may hold an error, an info, or both. The Error row comes first, and status and
    // activity rows are added only when info was read.
    if (detail.getError() != null) {
      rows.add(UxTableRow.createAsPreValue("Error", detail.getError()).withStyle(UxStyleLevel.ERROR));
    }
    M_BackupInfo info = detail.getInfo();
    if (info != null) {
      rows.add(UxTableRow.createAsPreValue("Status", info.getStatus()));
      // One row per activity, labelled by its kind with "timestamp status" as value, in the order
      // getActivities returns them.
      for (M_BackupActivityInfo activity : info.getActivities()) {
        rows.add(UxTableRow.createAsPreValue(activity.getKind(), activity.getTimestamp() + " " + activity.getStatus()));
      }
    }
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // The use case is built from the request names as given, which may be null.
    reply.withUseCase(UxBackupInfoQueryMeta.createUseCase(queryContext, schemaName, backupName));
  }
}
