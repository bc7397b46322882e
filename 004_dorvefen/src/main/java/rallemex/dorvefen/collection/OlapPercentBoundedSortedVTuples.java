/*
 * Collects every valued tuple in sorted order and keeps a running total of their values. asSet
 * then yields tuples from the front until the sum passed reaches the given percentage of that
 * total. The cut happens lazily inside a transform that tracks its own sum and tells the iteration
 * when to stop.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapPercentBoundedSortedVTuples extends OlapSortedNumericTuples {

	private final double percentage;
	private double sum;

	public OlapPercentBoundedSortedVTuples(Comparator<OlapVTuple<OlapNumericEntity>> comparator, double percentage) {
		super(comparator);
		this.percentage = percentage;
	}

	@Override
	public void add(OlapTuple tuple, OlapNumericEntity value, int pos) {
		final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
		valuedTuples.add(valuedTuple);
		// The total counts every added value, and asSet derives its threshold from it.
		sum += value.value();
	}

	@Override
	public OlapTupleSet<OlapTuple> asSet() {
		// For example, values 50, 30 and 20 with percentage 60 give a total of 100 and a threshold
		// of 60.
		final double percentageSum = sum * percentage / 100.0;
		final MyTransform transform = new MyTransform(percentageSum);
		final OlapIterator<OlapTuple> xiterator = OlapIteratorFactory.transform(valuedTuples, transform);
		return OlapSetFactory.instance(xiterator);
	}

	private static class MyTransform implements IOlapIteratorTransform<OlapVTuple<OlapNumericEntity>, OlapTuple> {

		private final double percentageSum;
		private boolean hasReturnedOneAtLeast;
		private double sum;

		public MyTransform(double percentageSum) {
			this.percentageSum = percentageSum;
			// Calls reset so that construction and every rewind start with a zero sum.
			reset();
		}

		@Override
		public boolean isTransformingDimensionality() {
			return false;
		}

		@Override
		public long fastEstimatedSize(long originalCollectionSize) {
			return originalCollectionSize;
		}

		@Override
		public void reset() {
			hasReturnedOneAtLeast = false;
			sum = 0.0;
		}

		@Override
		public OlapTuple transform(OlapVTuple<OlapNumericEntity> top) {
			sum += top.value.value();
			return top.tuple;
		}

		@Override
		public boolean stop(OlapVTuple<OlapNumericEntity> olapTuple) {
			// The first call never stops, so at least one tuple gets through even when the
			// threshold is zero or negative.
			if (!hasReturnedOneAtLeast) {
				hasReturnedOneAtLeast = true;
				return false;
			}
			// Compares the sum gathered by transform with the threshold. With threshold 60 and
			// values 50, 30, 20, the sum is 50 after one transform and 80 after two, so stop
			// answers true after two tuples.
			return sum >= percentageSum;
		}

		@Override
		public IOlapIteratorTransform<OlapVTuple<OlapNumericEntity>, OlapTuple> newInstance() {
			// Returns a fresh transform with the same threshold, so copies never share a running
			// sum.
			return new MyTransform(percentageSum);
		}

	}

}
