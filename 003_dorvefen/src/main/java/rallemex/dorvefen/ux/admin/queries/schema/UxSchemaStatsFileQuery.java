package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The statistics of a loaded schema as a text file, with the action downloading it.
 */
public class UxSchemaStatsFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;

  protected UxSchemaStatsFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null schemaName and a schema that is not loaded both give null stats. Both end in the same
    // PARAM_UNEXPECTED_VALUE error naming the schemaName parameter, with a null name shown as
    // "null".
    OlapSchemaStats stats = schemaName != null
        ? queryContext.getOlapEngineComponent().getLoadedSchemaStatistics(queryContext.asRuntimeContext(), schemaName)
        : null;
    if (stats == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "schemaName", String.valueOf(schemaName)));
    }
    // The download action points to DownloadSchemaStatsFile with the same schemaName, so it
    // fetches the statistics shown here.
    UxAction download = new UxActionBuilder(queryContext, UxDownloadSchemaStatsFileQueryMeta.DownloadSchemaStatsFile)
        .withUrl(UxDownloadSchemaStatsFileQueryMeta.DownloadSchemaStatsFile.createQueryUrl().addParam("schemaName", schemaName))
        .build();
    return UxReply.success(new FileContent(schemaName, stats.print(true), download));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // Unlike SchemaInfo, this attaches the fixed SchemaStatsFile use case, which carries no schema
    // name.
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.SchemaStatsFile));
  }

  @SuppressWarnings("unused")
  static class FileContent extends UxReplyPayload {
    private final String schemaName;
    private final String content;
    @Nullable
    private final UxAction download;

    FileContent(String schemaName, String content, @Nullable UxAction download) {
      this.schemaName = schemaName;
      this.content = content;
      this.download = download;
    }
  }
}
