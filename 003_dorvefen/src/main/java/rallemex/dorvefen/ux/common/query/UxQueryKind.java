package rallemex.dorvefen.ux.common.query;

/**
 * Kind of a UX query as reported in the request tracking information.
 */
public enum UxQueryKind {
    /**
     * Every query that is not MDX reports OTHER.
     */
    MDX,
    OTHER
}
