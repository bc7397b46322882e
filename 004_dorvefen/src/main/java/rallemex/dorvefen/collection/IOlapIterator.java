/*
 * Minimal iteration contract. reset rewinds the iterator, and next returns null once the elements
 * run out.
 */
package rallemex.dorvefen.collection;

import org.jetbrains.annotations.Nullable;

public interface IOlapIterator<T> {

	void reset();

	@Nullable
	T next();

}
