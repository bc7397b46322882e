package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaStats;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Computes again the statistics (memory, members, facts, ...) of a loaded schema; the schema is
 * named and locked as for a schema index dump.
 */
public class UxRefreshSchemaStatsQuery extends UxDumpSchemaIndexQuery {

  protected UxRefreshSchemaStatsQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String schemaName) {
    super(meta, requestId, schemaName);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The name and lock mode come from UxDumpSchemaIndexQuery.
    String schemaName = getSchemaName();
    OlapSchemaStats stats = schemaName != null
        ? queryContext.getOlapEngineComponent().refreshSchemaStatistics(queryContext.getOlapEngineRequestContext(), schemaName)
        : null;
    // A null name and a null result both answer PARAM_UNEXPECTED_VALUE. On success only an action
    // result is sent, without the statistics.
    if (stats == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "schemaName", String.valueOf(schemaName)));
    }
    return UxReply.actionSuccess();
  }
}
