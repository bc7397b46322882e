/*
 * Base for collecting ordinal-tagged tuples up to a limit, where each subclass decides when
 * iteration may stop. sort can order the tuples ascending first, then wraps them in a list set cut
 * to limit.
 */
package rallemex.dorvefen.collection;

import rallemex.common.collection.CdArrayList;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapITupleList {

	protected final CdArrayList<OlapITuple> iTuples = new CdArrayList<>();
	/**
	 * A limit of -1 means unbounded, and both subclasses then skip setting a stop ordinal.
	 */
	protected final int limit;

	public OlapITupleList(int limit) {
		this.limit = limit;
	}

	public int limit() {
		return limit;
	}

	public abstract int stopIterationOrdinal();

	public abstract void add(OlapITuple iTuple);

	public OlapListTupleSet<OlapTuple> sort(boolean sort) {
		if (sort) {
			// Without the flag, tuples keep the order in which add received them.
			iTuples.parallelSort(OlapITuple.ASC_COMPARATOR);
		}
		final List<OlapTuple> tuples = new ArrayList<>(iTuples.size());
		for (OlapITuple iTuple : iTuples) {
			tuples.add(iTuple.getTuple());
		}
		return OlapSetFactory.instance(tuples).limit(limit);
	}

	public int size() {
		return iTuples.size();
	}

}
