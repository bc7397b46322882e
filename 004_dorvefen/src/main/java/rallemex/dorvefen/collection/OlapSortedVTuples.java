/*
 * Base that holds valued tuples in a paginated list kept sorted by the given comparator, while
 * subclasses decide what add keeps. addTo copies the tuples into a caller's list in sorted order.
 * asSet exposes them as a lazy tuple set whose transform strips each entry down to its tuple.
 */
package rallemex.dorvefen.collection;

import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;
import java.util.List;

public abstract class OlapSortedVTuples<T extends OlapScalarEntity> implements IOlapSortedVTuples<T> {

	/**
	 * The list itself keeps comparator order, which the count and sum subclasses rely on when they
	 * trim from the end.
	 */
	protected final CdISortedList<OlapVTuple<T>> valuedTuples;

	protected OlapSortedVTuples(Comparator<OlapVTuple<T>> comparator) {
		valuedTuples = new CdPaginatedSortedList<>(comparator);
	}

	public void addTo(List<OlapTuple> tuples) {
		for (OlapVTuple valuedTuple : valuedTuples) {
			tuples.add(valuedTuple.tuple);
		}
	}

	@Override
	public OlapTupleSet<OlapTuple> asSet() {
		final OlapIterator<OlapTuple> xiterator = OlapIteratorFactory.transform(valuedTuples, new MyTransform());
		return OlapSetFactory.instance(xiterator);
	}

	/**
	 * The transform keeps no state, so newInstance can return the same object, and the estimated
	 * size equals the source size.
	 */
	private static class MyTransform extends OlapIteratorTransform<OlapVTuple, OlapTuple> {

		@Override
		public boolean isTransformingDimensionality() {
			return false;
		}

		@Override
		public long fastEstimatedSize(long originalCollectionSize) {
			return originalCollectionSize;
		}

		@Override
		public OlapTuple transform(OlapVTuple olapVTuple) {
			return olapVTuple.tuple;
		}

		@Override
		public IOlapIteratorTransform<OlapVTuple, OlapTuple> newInstance() {
			return this;
		}

	}

}
