package rallemex.dorvefen.builder.executor.common;

/**
 * How the rows of a view may be processed: in any order (NONE), or in the order of the rows of its
 * underlying tables (POST_ORDER).
 */
public enum OlapBuilderSchedulingPolicy {
    NONE,
    POST_ORDER
}
