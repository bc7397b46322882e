package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.fs.OlapFile;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Loads (or reloads) a schema named by its name or by its file (relative to the schemas
 * directory), optionally waiting for or cancelling the requests using it. The offline mode tells
 * whether an offline snapshot is written along (or only written), or the schema restored from
 * one.
 */
public class UxLoadSchemaQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;
  @Nullable
  private final String schemaFile;
  private final int waitS;
  private final int cancelS;
  private final boolean keepMdxResultCache;
  private final OlapEngineOfflineMode offlineMode;
  @Nullable
  private final String offlineSnapshot;

  public UxLoadSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName, @Nullable String schemaFile,
                           int waitS, int cancelS, boolean keepMdxResultCache, OlapEngineOfflineMode offlineMode, @Nullable String offlineSnapshot) {
    super(meta, requestId);
    this.schemaName = schemaName;
    this.schemaFile = schemaFile;
    this.waitS = waitS;
    this.cancelS = cancelS;
    this.keepMdxResultCache = keepMdxResultCache;
    this.offlineMode = offlineMode;
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  @Nullable
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public boolean isSchemaLifeCycle() {
    return true;
  }

  @Override
  @Nullable
  public String getSchemaLifeCycleName() {
    // Falls back to the file when no schema name was sent. The metas throw PARAM_MISSING when both
    // are null, so this also names the schema in error messages.
    return schemaName != null ? schemaName : schemaFile;
  }

  @Override
  public boolean isLoadSchema() {
    return true;
  }

  /**
   * Only WRITE_ONLY counts here. WRITE also loads the schema, and READ and OFF write no snapshot.
   */
  @Override
  public boolean isCreateOfflineOnly() {
    return offlineMode == OlapEngineOfflineMode.WRITE_ONLY;
  }

  @Override
  @Nullable
  public String getSchemaOfflineSnapshotName() {
    return offlineSnapshot;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    File factoryFile;
    // A non-empty file takes precedence over the name. An empty file string falls back to the
    // lookup by name.
    if (CdStringUtils.isNotEmpty(schemaFile)) {
      OlapFile file = queryContext.createSchemaFactoryFile(false, schemaFile);
      // When no factory file can be made from the given path, factoryFile stays null and the
      // request ends as FILE_NOT_FOUND.
      factoryFile = file != null ? file.__getUnderlying() : null;
    } else {
      OlapEngineComponent engine = queryContext.getOlapEngineComponent();
      factoryFile = engine.getSchemaFactoryFile(queryContext.asRuntimeContext(), schemaName);
    }
    if (factoryFile == null) {
      // The message names the schema or, without a name, the file.
      return UxReply.error(queryContext, CdError.create(UxErrorCode.FILE_NOT_FOUND, String.valueOf(getSchemaLifeCycleName())));
    }

    // The offline mode and snapshot name go through as the meta chose them: OFF with no name,
    // WRITE or WRITE_ONLY with an optional name, and READ with a name read with
    // getExistingStringParameter.
    OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(
        factoryFile, false, waitS, cancelS, offlineMode, offlineSnapshot, false, keepMdxResultCache);
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(queryContext.getOlapEngineRequestContext());
    OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

    return UxReply.success(new UxSchemaLifeCycleReplyPayload(status));
  }
}
