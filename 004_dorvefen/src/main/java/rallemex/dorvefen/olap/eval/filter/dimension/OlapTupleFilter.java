package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.collection.IOlapIteratorFilter;
import rallemex.dorvefen.collection.OlapAbstractIteratorFilter;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;

/**
 * Which tuples are visible (e.g. those of a sub-select).
 */
public interface OlapTupleFilter {
    boolean isAccepting(IOlapTuple tuple);

    /**
     * This filter for iterators; it has no state.
     */
    default <T extends IOlapTuple> IOlapIteratorFilter<T> asOlapTupleIteratorFilter() {
        // The filter is captured as it is; no copy is taken.
        final OlapTupleFilter filter = this;
        return new OlapAbstractIteratorFilter<T>() {
            @Override
            public boolean accept(T tuple) {
                return filter.isAccepting(tuple);
            }

            @Override
            public IOlapIteratorFilter<T> newInstance() {
                // Shares this instance, since it keeps no state between calls.
                return this;
            }
        };
    }
}
