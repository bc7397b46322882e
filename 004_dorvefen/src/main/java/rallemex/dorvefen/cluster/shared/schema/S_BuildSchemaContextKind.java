package rallemex.dorvefen.cluster.shared.schema;

/**
 * What a schema build does: a new schema, new facts added to a loaded one, or partitions
 * (un)loaded.
 */
public enum S_BuildSchemaContextKind {
    FULL_LOAD,
    INCREMENTAL_LOAD,
    PARTITION_LOAD,
}
