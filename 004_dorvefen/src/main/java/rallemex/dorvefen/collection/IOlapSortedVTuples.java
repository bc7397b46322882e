package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Tuples collected with their value (pos = their position in the source set) and given back in
 * the order of the values.
 */
public interface IOlapSortedVTuples<T extends OlapScalarEntity> {

	void add(OlapTuple tuple, T value, int pos);

	/**
	 * The tuple is kept without a value, but with its position.
	 */
	void addEmpty(OlapTuple tuple, int pos);

	OlapTupleSet<OlapTuple> asSet();
}
