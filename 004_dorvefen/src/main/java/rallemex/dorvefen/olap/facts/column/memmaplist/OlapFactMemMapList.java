package rallemex.dorvefen.olap.facts.column.memmaplist;

/**
 * Base of the fact lists kept in memory-mapped files.
 */
public abstract class OlapFactMemMapList {

    /**
     * The count of values stored, not the slots of the mapped pages.
     */
    public abstract int size();

    public boolean isEmpty() {
        return size() == 0;
    }
}
