package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;

import java.util.ArrayList;
import java.util.List;

/**
 * A tuple is accepted when every added filter accepts it.
 */
public class OlapChainedSimpleExistsFilter implements IOlapSimpleExistsFilter {
    private final List<IOlapSimpleExistsFilter> filters = new ArrayList<>();

    public void addFilter(IOlapSimpleExistsFilter filter) {
        // The empty filter accepts every tuple, so it is dropped. A chain given only that filter
        // simplifies back to it.
        if (filter != OlapSimpleEmptyExistsFilter.INSTANCE) {
            filters.add(filter);
        }
    }

    /**
     * The filter itself when there are several, the only one, or the empty filter when none.
     */
    public IOlapSimpleExistsFilter simplify() {
        if (filters.isEmpty()) {
            return OlapSimpleEmptyExistsFilter.INSTANCE;
        }
        if (filters.size() == 1) {
            return filters.get(0);
        }
        // With several filters the chain itself is returned, so filters added later still apply to
        // it.
        return this;
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        // With no filter, every tuple is accepted.
        for (IOlapSimpleExistsFilter filter : filters) {
            if (!filter.isAccepting(tuple)) {
                return false;
            }
        }
        return true;
    }
}
