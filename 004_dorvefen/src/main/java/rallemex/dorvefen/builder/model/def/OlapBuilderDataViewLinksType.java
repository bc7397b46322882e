package rallemex.dorvefen.builder.model.def;

/**
 * How the rows of a fact table are linked to a dimension: on the key of the last level, of an
 * intermediate level or of a list of levels, on all levels, on a from/to range of keys, through a
 * many-to-many relation, or not at all.
 */
public enum OlapBuilderDataViewLinksType {
    /**
     * Links persisted without a type are read as this one (see OlapBuilderDataViewLinks.getType).
     */
    LAST_LEVEL,
    INTERMEDIATE_LEVEL,
    LEVEL_LIST,
    ALL_LEVELS,
    RANGE_FROM_TO,
    MANY_TO_MANY,
    NOT_MAPPED
}
