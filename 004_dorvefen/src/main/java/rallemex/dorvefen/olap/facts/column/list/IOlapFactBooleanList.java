package rallemex.dorvefen.olap.facts.column.list;


/**
 * Nullable boolean facts.
 */
public interface IOlapFactBooleanList extends IOlapFactList {

    boolean getQuick(int rowId);

    /**
     * getQuick returns a primitive, so a null row can only be told apart through isNull.
     */
    boolean isNull(int rowId);

    void add(boolean val);

    void addNull();

    void setQuick(int rowId, boolean val);

    void setQuickNull(int rowId);

    void setNewNull(int rowId);

    void setNew(int rowId, Boolean fact);

    int lookup(Boolean lookupValue, int start);
}
