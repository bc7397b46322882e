package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.olap.eval.cache.OlapCacheManagerStats;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheStats;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The statistics of the caches of the server (schemas, keys and those of the MDX result cache) as
 * a property/value table.
 */
public class UxResultCacheQuery extends UxAdminQuery {

  protected UxResultCacheQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapCacheManagerStats stats = queryContext.getOlapEngineRequestContext().getCacheManager().getStats();
    List<UxTableRow> rows = new ArrayList<>();
    // The schema and key counts are always shown. The result cache rows are shown only when those
    // stats are present.
    rows.add(UxTableRow.createAsPreValue("Schemas", String.valueOf(stats.getSchemaCount())));
    rows.add(UxTableRow.createAsPreValue("Keys", String.valueOf(stats.getKeyCount())));
    OlapResultCacheStats resultStats = stats.getResultCacheStats();
    if (resultStats != null) {
      // The result cache stats come already formatted for the locale and are shown as they are, in
      // the order the map gives them.
      for (Map.Entry<String, String> entry : resultStats.getStats(queryContext.getUxBabylonService().getLocale()).entrySet()) {
        rows.add(UxTableRow.createAsPreValue(entry.getKey(), entry.getValue()));
      }
    }
    UxTableHeaders header = UxTableHeaders.create(queryContext.getUxBabylonService(), "property", "value");
    // The table options are not taken from the request, so rows keep the order in which they were
    // added.
    UxTable table = UxTable.create(UxTableOptions.create(), header, rows);
    return UxReply.success(new UxPropertyTableReplyPayload(table));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.ResultCache));
  }
}
