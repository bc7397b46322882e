package rallemex.dorvefen.collection;

/**
 * A transform with no state and no stop; the size is kept.
 */
public abstract class OlapIteratorTransform<T, V> implements IOlapIteratorTransform<T, V> {

	@Override
	public long fastEstimatedSize(long originalCollectionSize) {
		// One output per input is assumed.
		return originalCollectionSize;
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean stop(T element) {
		return false;
	}
}
