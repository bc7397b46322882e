/*
 * Sorted valued-tuple list with no bound: every added tuple is kept, ordered by the given
 * comparator.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Comparator;

public class OlapUnboundedSortedVTuples extends OlapSortedScalarTuples {

	public OlapUnboundedSortedVTuples(Comparator<OlapVTuple<OlapScalarEntity>> comparator) {
		super(comparator);
	}

}
