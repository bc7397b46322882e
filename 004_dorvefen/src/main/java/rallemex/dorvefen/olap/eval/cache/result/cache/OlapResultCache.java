package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import org.jetbrains.annotations.Nullable;

/**
 * The results of one cache key (schema, role...) within the global result cache.
 */
public class OlapResultCache {
  /**
   * This object holds no results itself; every call goes to the global cache with this key.
   */
  private final OlapResultCacheKey cacheKey;
  private final OlapGlobalResultCache globalResultCache;

  public OlapResultCache(OlapResultCacheKey cacheKey, OlapGlobalResultCache globalResultCache) {
    this.cacheKey = cacheKey;
    this.globalResultCache = globalResultCache;
  }

  public OlapResultCacheKey getCacheKey() {
    return cacheKey;
  }

  /**
   * Null when the result is not (or no more) in the cache.
   */
  @Nullable
  public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context, OlapResultStoreReferenceKey resultKey) {
    return globalResultCache.getResult(context, cacheKey, resultKey);
  }

  /**
   * Same as above; the report path of the request goes to the cache log on a hit.
   */
  @Nullable
  public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context, OlapResultStoreReferenceKey resultKey, @Nullable String reportPath) {
    // reportPath is used only in the log message; a null one prints as "null".
    final OlapResultStoreDeSerializer result = getResult(context, resultKey);
    if (result != null) {
      // Only a hit is logged; a miss leaves no trace here.
      OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] hit for the report " + reportPath);
    }
    return result;
  }

  /**
   * False when the result was not stored (cache invalidated, key inactive, too large...).
   */
  public boolean addResult(OlapEngineRequestContext context, OlapResultStoreReferenceKey resultKey, OlapResultStoreSerializer serializer) {
    return globalResultCache.addResult(context, cacheKey, resultKey, serializer);
  }

  public void clear(OlapEngineRequestContext context) {
    globalResultCache.clear(context, cacheKey);
  }

  @Override
  public String toString() {
    // Uses the key's own text, e.g. result-cache[schema:S][role:R][locale:null].
    return "result-cache" + cacheKey;
  }
}
