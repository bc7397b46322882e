package rallemex.dorvefen.ux.mdx.queries.completion;

/**
 * What is being completed: an MDX query of the console or the cell properties of a statement.
 */
public enum UxMdxCompletionKind {
    /**
     * The default when a completion request gives no kind.
     */
    CONSOLE_QUERY,
    CELL_PROPERTIES
}
