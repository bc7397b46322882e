package rallemex.dorvefen.olap.eval.execinstr.gf.context.calccache;

/**
 * Which calculated member values are cached while processing an MDX query.
 */
public enum GFCalcTupleCacheMode {
    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    NONE,
    ALL,
    ON_DEMAND
}
