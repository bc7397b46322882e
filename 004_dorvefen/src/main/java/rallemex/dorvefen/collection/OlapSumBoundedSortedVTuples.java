/*
 * Keeps sorted numeric tuples within a maximum sum. When an add would go past it, the tuple is
 * inserted anyway and the tail is trimmed.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSumBoundedSortedVTuples extends OlapSortedNumericTuples {

	private final double maxSum;
	private double sum;

	public OlapSumBoundedSortedVTuples(Comparator<OlapVTuple<OlapNumericEntity>> comparator, double maxSum) {
		super(comparator);
		this.maxSum = maxSum;
	}

	@Override
	public void add(OlapTuple tuple, OlapNumericEntity value, int pos) {
		double newSum = sum + value.value();
		// While the running total stays within maxSum, the tuple is simply inserted.
		if (newSum <= maxSum) {
			final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
			valuedTuples.add(valuedTuple);
			sum = newSum;
		} else {
			addX(tuple, value, pos);
		}
	}

	private void addX(OlapTuple tuple, OlapNumericEntity value, int pos) {
		final OlapVTuple<OlapNumericEntity> valuedTuple = new OlapVTuple<>(tuple, value, pos);
		valuedTuples.add(valuedTuple);
		sum += value.value();
		// Trims while dropping the last tuple still leaves the sum at or above maxSum. For
		// example, with maxSum 100 and 60, 30 held in descending order, adding 40 gives 60, 40, 30
		// summing 130. Dropping 30 leaves 100, so it goes, but dropping 40 would leave 60, so 60
		// and 40 stay.
		while (!valuedTuples.isEmpty()) {
			final OlapVTuple<OlapNumericEntity> last = valuedTuples.last();
			// A zero value at the end is dropped and trimming goes on, since removing it does not
			// change the sum.
			if (last.value.value() == 0.0) {
				if (sum >= maxSum && valuedTuples.size() > 1) {
					valuedTuples.removeLastItem();
					continue;
				}
				break;
			}
			final double newSum = sum - last.value.value();
			// The size check keeps at least one tuple, even when that tuple alone exceeds maxSum.
			if (newSum >= maxSum && valuedTuples.size() > 1) {
				valuedTuples.removeLastItem();
				sum = newSum;
			} else {
				break;
			}
		}
	}

	@Override
	public OlapTupleSet<OlapTuple> asSet() {
		return super.asSet();
	}

}
