package rallemex.dorvefen.olap.facts.column.list;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

/**
 * Boolean facts packed as bits, without nulls (an unset bit reads false).
 */
public interface IOlapFactBoolList extends IOlapFactList {

    boolean getQuick(int rowId);

    void add(boolean val);

    void setQuick(int rowId, boolean val);

    @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
    void setNew(int rowId, boolean fact);
}
