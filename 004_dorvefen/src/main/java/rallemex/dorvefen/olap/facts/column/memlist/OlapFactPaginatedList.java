package rallemex.dorvefen.olap.facts.column.memlist;

/**
 * Base of the fact lists kept in memory.
 */
public abstract class OlapFactPaginatedList {

    public abstract int size();

    public boolean isEmpty() {
        // Empty exactly when size() returns 0.
        return size() == 0;
    }
}
