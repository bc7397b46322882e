package rallemex.dorvefen.ux.mdx.queries.browser.result;

/**
 * Kind of a schema browser node; the names are the node types of the schema browser tree model.
 */
public enum UxSchemaBrowsingNodeType {
    /**
     * Renaming a constant breaks its match with the tree model node types.
     */
    SCHEMA,
    CUBE,
    FOLDER,
    MEASURES,
    MEASURE_GROUP,
    MEASURE,
    CALC_MEASURE,
    DIMENSION,
    HIERARCHY,
    LEVEL,
    MEMBER,
    CALC_MEMBER,
    PROPERTY,
    NAMED_SET,
    FUNCTION,
    MORE
}
