package rallemex.common.cache;

import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * The statistics of a cache: hits (of the previous key and of the cache), misses, lookups without
 * key, evictions and largest size.
 */
public class CdLRUCacheStats {

    private final String name;
    private final boolean withBridge;
    private final boolean withLT;
    @Nullable
    private final String typeInfo;

    /**
     * Package-private so the caches update them directly; all updates are atomic.
     */
    final AtomicLong prevHits;
    final AtomicLong hits;
    final AtomicLong misses;
    final AtomicLong nils;
    final AtomicLong evictions;
    final AtomicLong maxSize;

    /**
     * All six counters start at zero.
     */
    public CdLRUCacheStats(final String name, final boolean withBridge, final boolean withLT) {
        this(name, withBridge, withLT, null, new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong(), new AtomicLong(),
                new AtomicLong(), new AtomicLong()});
    }

    /**
     * The counter array order is prevHits, hits, misses, nils, evictions, maxSize; withTypeInfo
     * relies on the same order.
     */
    private CdLRUCacheStats(final String name, final boolean withBridge, final boolean withLT, @Nullable final String typeInfo,
                            final AtomicLong[] counters) {
        this.name = name;
        this.withBridge = withBridge;
        this.withLT = withLT;
        this.typeInfo = typeInfo;
        this.prevHits = counters[0];
        this.hits = counters[1];
        this.misses = counters[2];
        this.nils = counters[3];
        this.evictions = counters[4];
        this.maxSize = counters[5];
    }

    /**
     * The same statistics (shared counters) telling the kind of cache.
     */
    public CdLRUCacheStats withTypeInfo(final String typeInfo) {
        // The counters are the same objects, so updates through either instance show in both.
        return new CdLRUCacheStats(name, withBridge, withLT, typeInfo,
                new AtomicLong[]{prevHits, hits, misses, nils, evictions, maxSize});
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + (typeInfo != null ? " " + typeInfo : "") + (withBridge ? " [bridge]" : "") + (withLT ? " [LT]" : "")
                + " prev-hits:" + prevHits.get() + " hits:" + hits.get() + " misses:" + misses.get() + " nils:" + nils.get()
                + " evictions:" + evictions.get() + " max-size:" + maxSize.get();
    }
}
