package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * The sorted tuples filled from several threads: every access is synchronized.
 */
public class OlapSortedVTuplesMT<T extends OlapScalarEntity> implements IOlapSortedVTuples<T> {

	/**
	 * Only calls made through this wrapper hold the lock. Direct use of the underlying object
	 * skips it.
	 */
	private final IOlapSortedVTuples<T> underlying;

	public OlapSortedVTuplesMT(IOlapSortedVTuples<T> underlying) {
		this.underlying = underlying;
	}

	@Override
	public synchronized void add(OlapTuple tuple, T value, int pos) {
		underlying.add(tuple, value, pos);
	}

	@Override
	public synchronized void addEmpty(OlapTuple tuple, int pos) {
		underlying.addEmpty(tuple, pos);
	}

	@Override
	public synchronized OlapTupleSet<OlapTuple> asSet() {
		// Runs under the same lock, so no add can interleave while the set is built.
		return underlying.asSet();
	}
}
