package rallemex.dorvefen.builder;

/**
 * Why a builder context was created: a full (re)load of a schema, an incremental load, loading or
 * unloading of partitions / measure groups, or browsing a data table.
 */
public enum OlapBuilderContextMode {
    /**
     * Reordering the constants changes their ordinal() values and compareTo order.
     */
    FULL_LOAD,
    INCR_LOAD,
    LOAD_PARTITIONS,
    UNLOAD_PARTITIONS,
    LOAD_MEASURE_GROUPS,
    TABLE_BROWSING
}
