/*
 * Base for sorted numeric tuples. An empty cell goes in through add with value 0.0, so it takes
 * part in ordering and in any sum a subclass keeps.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSortedNumericTuples extends OlapSortedVTuples<OlapNumericEntity> {

	public OlapSortedNumericTuples(Comparator<OlapVTuple<OlapNumericEntity>> comparator) {
		super(comparator);
	}

	@Override
	public void addEmpty(OlapTuple tuple, int pos) {
		add(tuple, new OlapNumericEntity(0.0), pos);
	}


}
