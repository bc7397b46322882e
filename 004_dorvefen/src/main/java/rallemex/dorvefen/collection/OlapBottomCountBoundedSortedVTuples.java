/*
 * Count-bounded sorted list that orders tuples ascending and uses the given string comparator in
 * that ordering.
 */
package rallemex.dorvefen.collection;

import java.util.Comparator;

public class OlapBottomCountBoundedSortedVTuples extends OlapCountBoundedSortedVTuples {

	public OlapBottomCountBoundedSortedVTuples(Comparator<String> stringComparator, int count) {
		super(OlapVTuple.ASC_COMPARATOR(stringComparator), count);
	}

}
