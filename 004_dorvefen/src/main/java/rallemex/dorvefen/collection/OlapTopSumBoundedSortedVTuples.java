/*
 * Sum-bounded sorted list that orders tuples by descending numeric value.
 */
package rallemex.dorvefen.collection;

public class OlapTopSumBoundedSortedVTuples extends OlapSumBoundedSortedVTuples {

	public OlapTopSumBoundedSortedVTuples(double maxSum) {
		super(OlapVTuple.NUMERICAL_DESC_COMPARATOR, maxSum);
	}

}
