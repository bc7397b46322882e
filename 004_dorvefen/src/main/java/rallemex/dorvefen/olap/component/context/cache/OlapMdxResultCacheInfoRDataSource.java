/*
 * Pairs a result cache key, stored by the superclass, with the data-source query parameters that
 * produced the cached result.
 */
package rallemex.dorvefen.olap.component.context.cache;

import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;

public class OlapMdxResultCacheInfoRDataSource extends OlapMdxResultCacheInfo {

    private final GviExecuteDataSourceQueryParams params;

    public OlapMdxResultCacheInfoRDataSource(OlapResultCacheKey cacheKey, GviExecuteDataSourceQueryParams params) {
        super(cacheKey);
        this.params = params;
    }

    public GviExecuteDataSourceQueryParams getParams() {
        return params;
    }
}
