package rallemex.dorvefen.olap.eval.cache.statement;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;

/**
 * The caches living as long as one MDX statement.
 */
public class OlapStatementCacheManager {
    /**
     * Created with the manager, so one statement never sees another statement's cache.
     */
    private final OlapTupleDimensionalityCache tupleDimensionalityCache = new OlapTupleDimensionalityCache();

    public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
        return tupleDimensionalityCache;
    }
}
