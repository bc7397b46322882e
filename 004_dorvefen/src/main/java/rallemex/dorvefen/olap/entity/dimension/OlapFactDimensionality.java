package rallemex.dorvefen.olap.entity.dimension;

/**
 * The dimensions indexing the facts of a measure group.
 */
public class OlapFactDimensionality extends OlapDimensionality {
}
