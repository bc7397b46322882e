package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;

/**
 * Decides which elements an iterator keeps; a filter may have a state, reset with the iterator.
 */
public interface IOlapIteratorFilter<T> {

	boolean accept(T element);

	/**
	 * Clears the state so the filter can run again from the first element.
	 */
	void reset();

	/**
	 * A filter for another iterator (a copy when the filter has a state).
	 */
	IOlapIteratorFilter<T> newInstance();

	/**
	 * Whether this filter is the given tuple filter (so that crossjoins using it can be merged).
	 */
	default boolean sameFilter(OlapTupleFilter filter) {
		return false;
	}
}
