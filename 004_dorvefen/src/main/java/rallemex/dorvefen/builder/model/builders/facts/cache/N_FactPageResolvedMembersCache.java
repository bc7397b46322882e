/*
 * Keeps one cache per resolved dimension of a fact builder, indexed by dimension position, mapping
 * a lookup key to a resolved value of the caller's chosen type. The constructor walks the
 * builder's parallel arrays of dimensions, links, bridge flags and LT flags, and pairs each cache
 * with its own stats listener. put and get route to a cache by dimension index.
 * onProcessingCompleted notifies every cache and then passes the collected stats to the builder
 * stats, when there are any.
 */
package rallemex.dorvefen.builder.model.builders.facts.cache;

import rallemex.common.cache.CdLRUCacheHelper;
import rallemex.common.cache.CdLRUCacheI;
import rallemex.common.cache.CdLRUCacheStats;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import org.jetbrains.annotations.Nullable;

public class N_FactPageResolvedMembersCache<CACHED> {
    /**
     * This field is public, static and not final, so a new value affects only caches created
     * afterwards. It serves both as the LRU capacity and as the member-count cutoff in
     * createCache.
     */
    public static int LRU_MAX_SIZE = 2048;

    private final @Nullable OlapSchemaFactsBuilderStats builderStats;
    private final CdLRUCacheI<Object, CACHED>[] cachedMembers;
    private final CdLRUCacheStats[] stats;

    public N_FactPageResolvedMembersCache(OlapBuilderFactBuilder builder) {
        builderStats = builder.getStats();

        OlapDimension[] resolvedDimensions = builder.getResolvedDimensions();
        IOlapBuilderDataViewLinksDef[] resolvedLinks = builder.getResolvedLinks();
        boolean[] resolvedBridges = builder.getResolvedBridges();
        boolean[] resolvedLTs = builder.getResolvedLTs();

        // The links, bridge and LT arrays are read at the same indices, so each must be at least
        // as long as the dimensions array.
        cachedMembers = new CdLRUCacheI[resolvedDimensions.length];
        stats = new CdLRUCacheStats[resolvedDimensions.length];

        for (int dimIdx = 0; dimIdx < resolvedDimensions.length; dimIdx++) {
            OlapDimension dimension = resolvedDimensions[dimIdx];
            IOlapBuilderDataViewLinksDef links = resolvedLinks[dimIdx];
            boolean withBridge = resolvedBridges[dimIdx];
            boolean withLT = resolvedLTs[dimIdx];
            CdLRUCacheStats listener = new CdLRUCacheStats(dimension.getNameX(), withBridge, withLT);
            CdLRUCacheI<Object, CACHED> cache = createCache(listener, dimension, dimIdx, links, withLT);
            cachedMembers[dimIdx] = cache;
            // The stats slot keeps the value returned by withTypeInfo, built from the listener and
            // the type info of the cache just created.
            stats[dimIdx] = listener.withTypeInfo(cache.getTypeInfo());
        }
    }

    static <KEY, VALUE> CdLRUCacheI<KEY, VALUE> createCache(CdLRUCacheStats listener, OlapDimension dimension, int dimensionIndex, IOlapBuilderDataViewLinksDef links, boolean withLT) {
        OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
        int maxUniqueMemberIndex = hierarchy.getMaxUniqueMemberIndex();
        // A dimension indexed by range, or one whose hierarchy has a maximum unique member index
        // of 2048 or more, gets a bounded LRU cache. Otherwise createWithoutLRU also receives that
        // maximum index. For example, a non-range dimension with maximum index 500 takes the
        // second path, while one with 3000 takes the first.
        if (dimension.isIndexingByRange() || maxUniqueMemberIndex >= LRU_MAX_SIZE) {
            return CdLRUCacheHelper.create(withLT, LRU_MAX_SIZE, listener);
        }
        return CdLRUCacheHelper.createWithoutLRU(withLT, LRU_MAX_SIZE, maxUniqueMemberIndex, listener);
    }

    public CdLRUCacheI<Object, CACHED> getCache(int dimensionIndex) {
        return cachedMembers[dimensionIndex];
    }

    public void put(int dimIdx, Object key, CACHED member) {
        CdLRUCacheI<Object, CACHED> members = cachedMembers[dimIdx];
        members.put(key, member);
    }

    public @Nullable CACHED get(int dimIdx, Object key) {
        CdLRUCacheI<Object, CACHED> members = cachedMembers[dimIdx];
        return members.get(key);
    }

    public void onProcessingCompleted() {
        // Every cache is notified before the stats are reported, so the report sees each cache's
        // final state.
        for (CdLRUCacheI<Object, CACHED> cache : cachedMembers) {
            cache.onProcessingCompleted();
        }
        if (builderStats != null) {
            builderStats.reportResolveMemberCacheStats(stats);
        }
    }
}
