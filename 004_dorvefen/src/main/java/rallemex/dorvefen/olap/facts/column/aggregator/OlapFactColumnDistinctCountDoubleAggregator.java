/*
 * Counts how many distinct double values reach aggregate by keeping them in a Trove hash set, and
 * reports that set's size as a numeric entity.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import gnu.trove.TDoubleHashSet;

public final class OlapFactColumnDistinctCountDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private TDoubleHashSet doubleSet = new TDoubleHashSet();

    @Override
    public void aggregate(double value) {
        doubleSet.add(value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        int count = doubleSet.size();
        // A size of zero means aggregate was never called, so the empty entity is returned instead
        // of a count of 0.
        return count != 0? new OlapNumericEntity(count) : OlapEmptyEntity.INSTANCE;
    }
}
