package rallemex.dorvefen.olap.component.context.cache;

import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;

/**
 * What is needed to run again a request whose result is in the result cache under the key.
 */
public abstract class OlapMdxResultCacheInfo {

    /**
     * Identifies the cache entry the request's result is to be stored back under.
     */
    private final OlapResultCacheKey cacheKey;

    protected OlapMdxResultCacheInfo(OlapResultCacheKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    public OlapResultCacheKey getCacheKey() {
        return cacheKey;
    }
}
