package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.entity.scalar.OlapCountAggrEntity;

/**
 * Counts the non-null values of a value column (one call per value).
 */
public final class OlapFactColumnCountExAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private long count = 0;

    @Override
    public void aggregate(long value) {
        // Unlike the count aggregator, a long is one value here: aggregate(3) adds one.
        count++;
    }

    @Override
    public void aggregate(double value) {
        count++;
    }

    @Override
    public void aggregate(OlapScalarEntity value) {
        count++;
    }

    @Override
    public void aggregateComparable(Comparable value) {
        count++;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // Nothing counted gives empty, not a zero count.
        return count != 0 ? new OlapCountAggrEntity(count) : OlapEmptyEntity.INSTANCE;
    }
}
