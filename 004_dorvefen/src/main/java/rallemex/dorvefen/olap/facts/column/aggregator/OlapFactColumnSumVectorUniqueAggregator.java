/*
 * Keeps only the distinct values among long and double inputs in a Trove hash set, and hands them
 * to a vector entity as an array with the flag set to false. The array's order comes from the set,
 * not from arrival, and no input yields the empty entity.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TDoubleHashSet;

public final class OlapFactColumnSumVectorUniqueAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private TDoubleHashSet set = new TDoubleHashSet();

    @Override
    public void aggregate(double value) {
        set.add(value);
    }

    @Override
    public void aggregate(long value) {
        // The long is converted to double before it is added to the set, so two longs that round
        // to the same double count once.
        set.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return set.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapDoubleVectorEntity(set.toArray(), false);
    }
}
