package rallemex.dorvefen.collection;

/**
 * Something that gives iterators over its elements (e.g. a set of tuples).
 */
public interface OlapIterable<T> {

	/**
	 * A new instance, or a shared one to be reset before use.
	 */
	OlapIterator<T> getIterator(boolean newInstance);

	/**
	 * True for the element that changes nothing in a crossjoin.
	 */
	boolean isNeutralElement();
}
