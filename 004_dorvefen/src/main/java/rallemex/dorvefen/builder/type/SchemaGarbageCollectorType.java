package rallemex.dorvefen.builder.type;

/**
 * Whether a garbage collection is requested once a schema has been loaded.
 */
public enum SchemaGarbageCollectorType {
    /**
     * ACTIVE requests a garbage collection after each schema load; NONE does not.
     */
    ACTIVE,
    NONE
}
