/*
 * Base for sorted scalar tuples. add inserts the tuple with its value and position, and an empty
 * cell goes in with the shared empty entity as its value.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

public abstract class OlapSortedScalarTuples extends OlapSortedVTuples<OlapScalarEntity> {

	public OlapSortedScalarTuples(Comparator<OlapVTuple<OlapScalarEntity>> comparator) {
		super(comparator);
	}

	@Override
	public void add(OlapTuple tuple, OlapScalarEntity value, int pos) {
		valuedTuples.add(new OlapVTuple<>(tuple, value, pos));
	}

	@Override
	public void addEmpty(OlapTuple tuple, int pos) {
		add(tuple, OlapEmptyEntity.INSTANCE, pos);
	}


}
