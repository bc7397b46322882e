/*
 * Collects every long and double input, in arrival order and with duplicates, into a growable
 * double list. asScalarEntity passes the values to a vector entity as a native array, or returns
 * the empty entity when nothing was collected.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TDoubleArrayList;

public final class OlapFactColumnSumVectorAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private TDoubleArrayList array = new TDoubleArrayList();

    @Override
    public void aggregate(double value) {
        array.add(value);
    }

    @Override
    public void aggregate(long value) {
        // The long is converted to double when it is stored.
        array.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return array.isEmpty() ? OlapEmptyEntity.INSTANCE : new OlapDoubleVectorEntity(array.toNativeArray());
    }
}
