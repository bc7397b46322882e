package rallemex.dorvefen.builder.type;

/**
 * When the non-empty cache is filled.
 */
public enum NonEmptyCachePolicy {
    /**
     * ON_DEMAND fills entries when they are asked for; ON_LOAD fills them while the schema loads.
     */
    NONE,
    ON_DEMAND,
    ON_LOAD
}
