package rallemex.dorvefen.olap.schema;

/**
 * A schema as listed by the browsers: its name and whether it has cubes and dimensions.
 */
public interface IOlapSchema {

    /**
     * The name the browsers list the schema under.
     */
    String getName();

    boolean hasCubes();

    boolean hasDimensions();
}
