package rallemex.dorvefen.builder.model.def;

/**
 * How the rows of a fact table are linked to a dimension: on the key of the last level (or of
 * another level), on a from/to range of keys, or not at all.
 */
public enum OlapBuilderDataViewLinksType {
    LAST_LEVEL,
    LEVEL,
    RANGE_FROM_TO,
    NOT_MAPPED
}
