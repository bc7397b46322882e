/*
 * Keeps at most count valued tuples. Each add inserts into the comparator-sorted list and then
 * trims from the end.
 */
package rallemex.dorvefen.collection;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapCountBoundedSortedVTuples extends OlapSortedScalarTuples {

	private final int count;

	public OlapCountBoundedSortedVTuples(Comparator<OlapVTuple<OlapScalarEntity>> comparator, int count) {
		super(comparator);
		this.count = count;
	}

	@Override
	public void add(OlapTuple tuple, OlapScalarEntity value, int pos) {
		super.add(tuple, value, pos);
		// Removes the last item in sorted order until the size fits. If a removal reports failure,
		// the size cannot shrink, so the loop throws instead of spinning forever.
		while (valuedTuples.size() > count) {
			if (!valuedTuples.removeLastItem()) {
				throw new CdProgrammingException("Infinite loop!");
			}
		}
	}

}
