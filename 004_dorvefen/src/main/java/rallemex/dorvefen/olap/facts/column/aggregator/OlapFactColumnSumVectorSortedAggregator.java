/*
 * Collects every long and double input into a double list in arrival order, duplicates kept, and
 * hands the native array to a vector entity with the extra flag set to true. No input yields the
 * empty entity.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TDoubleArrayList;

public final class OlapFactColumnSumVectorSortedAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private TDoubleArrayList array = new TDoubleArrayList();

    @Override
    public void aggregate(double value) {
        array.add(value);
    }

    @Override
    public void aggregate(long value) {
        array.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No sorting happens in this class; the array is passed on in the order the values
        // arrived.
        return array.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapDoubleVectorEntity(array.toNativeArray(), true);
    }
}
