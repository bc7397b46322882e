package rallemex.dorvefen.builder.type;

/**
 * How the values of a column are held: a single value, or an array of values.
 */
public enum OlapBuilderColumnDecorationType {
    /**
     * ARRAY columns give a list of values per row; see supportsArrayFactColumn.
     */
    NONE,
    ARRAY
}
