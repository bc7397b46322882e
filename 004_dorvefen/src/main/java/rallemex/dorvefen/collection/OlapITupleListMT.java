/*
 * Thread-safe variant in which adds go through one lock. Once limit tuples are held, the highest
 * ordinal added so far becomes the stop ordinal, and later tuples above it are dropped.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

public class OlapITupleListMT extends OlapITupleList {

	private final Object LOCK = new Object();
	private volatile int stopIterationOrdinal = -1;
	private volatile int maxIterationOrdinal = -1;

	public OlapITupleListMT(int limit) {
		super(limit);
	}

	@Override
	public int stopIterationOrdinal() {
		return stopIterationOrdinal;
	}

	@Override
	public void add(OlapITuple iTuple) {
		// This check reads the volatile field outside the lock, so tuples past the stop ordinal
		// are rejected cheaply. A tuple at or below the stop ordinal is still added.
		if (stopIterationOrdinal != -1 && iTuple.ordinal > stopIterationOrdinal) {
			return;
		}

		synchronized (LOCK) {
			iTuples.add(iTuple);

			if (iTuple.ordinal > maxIterationOrdinal) {
				maxIterationOrdinal = iTuple.ordinal;
			}

			if (stopIterationOrdinal == -1 && limit != -1 && iTuples.size() >= limit) {
				// Takes the largest ordinal added rather than the current tuple's, so any lower
				// ordinal that arrives later from another thread is still accepted.
				stopIterationOrdinal = maxIterationOrdinal;
			}
		}
	}

	@Override
	public OlapListTupleSet<OlapTuple> sort(boolean sort) {
		OlapListTupleSet set;
		synchronized (LOCK) {
			set = super.sort(sort);
		}
		return set;
	}

	@Override
	public int size() {
		int size;
		synchronized (LOCK) {
			size = iTuples.size();
		}
		return size;
	}

}
