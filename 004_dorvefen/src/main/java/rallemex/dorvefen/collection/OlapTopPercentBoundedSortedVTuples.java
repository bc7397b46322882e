/*
 * Percent-bounded sorted list that orders tuples by descending numeric value.
 */
package rallemex.dorvefen.collection;

public class OlapTopPercentBoundedSortedVTuples extends OlapPercentBoundedSortedVTuples {

	public OlapTopPercentBoundedSortedVTuples(double percentage) {
		super(OlapVTuple.NUMERICAL_DESC_COMPARATOR, percentage);
	}

}
