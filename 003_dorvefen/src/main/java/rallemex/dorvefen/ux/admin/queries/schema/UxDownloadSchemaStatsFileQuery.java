package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the statistics of a loaded schema as a text attachment.
 */
public class UxDownloadSchemaStatsFileQuery extends UxAbstractSchemaQuery {

  @Nullable
  private final String schemaName;

  protected UxDownloadSchemaStatsFileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName) {
    super(meta, requestId);
    this.schemaName = schemaName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // A null name and a null statistics result both answer PARAM_UNEXPECTED_VALUE on schemaName.
    OlapSchemaStats stats = schemaName != null
        ? queryContext.getOlapEngineComponent().getLoadedSchemaStatistics(queryContext.asRuntimeContext(), schemaName)
        : null;
    if (stats == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "schemaName", String.valueOf(schemaName)));
    }
    // Rendered and encoded up front, so any failure here happens before the attachment is started.
    // The writer only copies bytes.
    byte[] content = stats.print(false).getBytes(StandardCharsets.UTF_8);
    // schemaName is non-null here. For example, "Sales" gives "Sales-stats.txt".
    return new UxAttachmentExReply(schemaName + "-stats.txt", "text/plain", out -> out.write(content));
  }
}
