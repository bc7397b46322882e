package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Empties the MDX result caches of all the schemas.
 */
public class UxClearResultCacheQuery extends UxAdminQuery {

  protected UxClearResultCacheQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapEngineRequestContext context = queryContext.getOlapEngineRequestContext();
    // The cache manager is given the same request context it was taken from.
    context.getCacheManager().clearResultCache(context);
    return UxReply.actionSuccess();
  }
}
