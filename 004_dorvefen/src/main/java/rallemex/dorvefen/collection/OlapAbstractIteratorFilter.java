/*
 * Base filter whose reset does nothing. Each subclass must supply newInstance.
 */
package rallemex.dorvefen.collection;

public abstract class OlapAbstractIteratorFilter<T> implements IOlapIteratorFilter<T> {

	@Override
	public void reset() {}

	@Override
	public abstract IOlapIteratorFilter<T> newInstance();

}
