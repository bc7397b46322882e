package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.dorvefen.request.log.OlapRequestId;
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
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The information of a loaded schema as a property/value table (times of its data, backup and
 * offline state, errors of its latest load).
 */
public class UxSchemaInfoQuery extends UxAbstractSchemaQuery {

  /**
   * info is set by executeQuery and read later by attachUseCase, so this object carries state
   * between the two calls. It stays null when no schema matched, and then no use case is attached.
   */
  private final String schemaName;
  @Nullable
  private OlapSchemaInformation info;

  protected UxSchemaInfoQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineComponent engine = queryContext.getOlapEngineComponent();
    // The engine is given the name, yet each result must still match it exactly; the first exact
    // match wins.
    for (OlapSchemaInformation schema : engine.getAllSchemaInformation(queryContext.asRuntimeContext(), schemaName)) {
      if (schemaName.equals(schema.getName())) {
        info = schema;
        break;
      }
    }
    // An unknown schema name is reported as FILE_NOT_FOUND, with the name as detail.
    if (info == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, schemaName));
    }

    UxBabylonService babylon = queryContext.getUxBabylonService();
    UxTableHeaders header = UxTableHeaders.create(babylon, "property", "value");
    List<UxTableRow> rows = new ArrayList<>();
    rows.add(UxTableRow.createAsPreValue("Name", info.getName()));
    rows.add(UxTableRow.createAsPreValue("Group", info.getGroup()));
    // File and Load Time rows are always present; their value is null when there is no factory
    // file or no load time.
    rows.add(UxTableRow.createAsPreValue("File", info.getFactoryFile() != null ? info.getFactoryFile().getPath() : null));
    rows.add(UxTableRow.createAsPreValue("Incremental", String.valueOf(info.isIncremental())));
    rows.add(UxTableRow.createAsPreValue("Data Update Time", UxUtils.formatTimeServer(babylon, info.getLastDataUpdatedTime())));
    rows.add(UxTableRow.createAsPreValue("Refresh Start", UxUtils.formatTimeServer(babylon, info.getRefreshTimeStart())));
    rows.add(UxTableRow.createAsPreValue("Refresh End", UxUtils.formatTimeServer(babylon, info.getRefreshTimeEnd())));
    rows.add(UxTableRow.createAsPreValue("Load Time (ms)", info.getLoadTime() != null ? String.valueOf(info.getLoadTime()) : null));
    rows.add(UxTableRow.createAsPreValue("Offline Snapshot", info.getOfflineSnapshot()));
    rows.add(UxTableRow.createAsPreValue("Backup Status", info.getBackupStatus()));
    // Backup Error and Latest Errors rows appear only when there is something to show, and both
    // are styled as errors.
    if (info.getBackupError() != null) {
      rows.add(UxTableRow.createAsPreValue("Backup Error", info.getBackupError()).withStyle(UxStyleLevel.ERROR));
    }
    String errors = getLatestErrors(queryContext, info.getName(), info.getFactoryFile());
    if (errors != null) {
      rows.add(UxTableRow.createAsPreValue("Latest Errors", errors).withStyle(UxStyleLevel.ERROR));
    }

    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // No parent and no schemaFile are passed, so the use case falls back to the LoadedSchemas list
    // and its URL carries only the name.
    if (info != null) {
      reply.withUseCase(UxSchemaInfoQueryMeta.createUseCaseForLoadedUnloaded(queryContext, info, null, null));
    }
  }
}
