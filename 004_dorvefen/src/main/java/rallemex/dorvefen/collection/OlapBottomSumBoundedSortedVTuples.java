/*
 * Sum-bounded sorted list that orders tuples by ascending numeric value.
 */
package rallemex.dorvefen.collection;

public class OlapBottomSumBoundedSortedVTuples extends OlapSumBoundedSortedVTuples {

	public OlapBottomSumBoundedSortedVTuples(double maxSum) {
		super(OlapVTuple.NUMERICAL_ASC_COMPARATOR, maxSum);
	}

}
