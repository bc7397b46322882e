package rallemex.dorvefen.builder.type;

/**
 * Where the non-empty cache is kept.
 */
public enum NonEmptyCacheType {
    /**
     * MEMORY keeps the non-empty cache in the heap; FILE keeps it on disk.
     */
    MEMORY,
    FILE
}
