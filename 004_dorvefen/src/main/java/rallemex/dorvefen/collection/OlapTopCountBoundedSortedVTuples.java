/*
 * Count-bounded sorted list that orders tuples descending and uses the given string comparator in
 * that ordering.
 */
package rallemex.dorvefen.collection;

import java.util.Comparator;

public class OlapTopCountBoundedSortedVTuples extends OlapCountBoundedSortedVTuples {

	public OlapTopCountBoundedSortedVTuples(Comparator<String> stringComparator, int count) {
		super(OlapVTuple.DESC_COMPARATOR(stringComparator), count);
	}

}
