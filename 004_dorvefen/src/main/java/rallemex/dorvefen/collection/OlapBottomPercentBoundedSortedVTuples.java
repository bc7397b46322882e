/*
 * Percent-bounded sorted list that orders tuples by ascending numeric value.
 */
package rallemex.dorvefen.collection;

public class OlapBottomPercentBoundedSortedVTuples extends OlapPercentBoundedSortedVTuples {

	public OlapBottomPercentBoundedSortedVTuples(double percentage) {
		super(OlapVTuple.NUMERICAL_ASC_COMPARATOR, percentage);
	}

}
