package rallemex.dorvefen.ux.common.table;

/**
 * Binds a row searcher to the search text of the current request.
 */
public class UxTableSearcher {

    private final String searchText;
    /**
     * Raw type so rows of any type can be passed; a row of the wrong type fails only when the
     * searcher uses it.
     */
    @SuppressWarnings("rawtypes")
    private final UxTableRowSearcher searcher;

    public UxTableSearcher(String searchText, UxTableRowSearcher<?> searcher) {
        this.searchText = searchText;
        this.searcher = searcher;
    }

    @SuppressWarnings("unchecked")
    public <ROW> boolean isAccepting(ROW row) {
        return searcher.isAccepting(row, searchText);
    }
}
