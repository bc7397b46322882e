package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

/**
 * Nullable boolean facts.
 */
public interface IOlapFactBooleanList extends IOlapFactList {

    boolean getQuick(int rowId);

    boolean isNull(int rowId);

    void add(boolean val);

    void addNull();

    void setQuick(int rowId, boolean val);

    void setQuickNull(int rowId);

    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    void setNewNull(int rowId);

    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    void setNew(int rowId, Boolean fact);

    int lookup(Boolean lookupValue, int start);
}
