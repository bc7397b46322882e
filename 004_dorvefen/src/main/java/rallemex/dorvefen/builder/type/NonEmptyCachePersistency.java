package rallemex.dorvefen.builder.type;

/**
 * Whether the non-empty cache survives a schema reload.
 */
public enum NonEmptyCachePersistency {
    /**
     * With NONE, the non-empty cache is lost when the schema reloads.
     */
    NONE,
    PERSISTENT
}
