package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheStats;

import org.jetbrains.annotations.Nullable;

/**
 * Statistics of the cache manager: the schemas and keys having a result cache, and the figures
 * of the global result cache (null when result caching is off).
 */
public class OlapCacheManagerStats {
    private final int schemaCount;
    private final int keyCount;
    @Nullable
    private final OlapResultCacheStats resultCacheStats;

    /**
     * The counts are kept as given and nothing recomputes them. resultCacheStats is null when
     * result caching is off, so readers must check it.
     */
    public OlapCacheManagerStats(int schemaCount, int keyCount, @Nullable OlapResultCacheStats resultCacheStats) {
        this.schemaCount = schemaCount;
        this.keyCount = keyCount;
        this.resultCacheStats = resultCacheStats;
    }

    public int getSchemaCount() {
        return schemaCount;
    }

    public int getKeyCount() {
        return keyCount;
    }

    @Nullable
    public OlapResultCacheStats getResultCacheStats() {
        return resultCacheStats;
    }
}
