package rallemex.dorvefen.olap.facts.column.list;


/**
 * Boolean facts packed as bits, without nulls (an unset bit reads false).
 */
public interface IOlapFactBoolList extends IOlapFactList {

    boolean getQuick(int rowId);

    /**
     * Every appended row holds a value; a null must be mapped to true or false before adding.
     */
    void add(boolean val);

    void setQuick(int rowId, boolean val);

    void setNew(int rowId, boolean fact);
}
