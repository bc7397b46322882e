package rallemex.dorvefen.builder.type;

/**
 * How eagerly fact columns are turned into distinct-count (dictionary) columns.
 */
public enum DistinctCountOptimType {
    /**
     * NONE leaves fact columns as they are; DEFAULT and AGGRESSIVE convert them with growing
     * eagerness.
     */
    NONE,
    DEFAULT,
    AGGRESSIVE
}
