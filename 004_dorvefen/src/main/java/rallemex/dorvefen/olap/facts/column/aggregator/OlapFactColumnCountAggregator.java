package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.entity.scalar.OlapCountAggrEntity;

/**
 * Counts the present rows of a count column: a long is a number of rows (the count column feeds whole ranges that way), an entity is one row.
 */
public final class OlapFactColumnCountAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private long count = 0;

    @Override
    public void aggregate(long value) {
        // A long here is a number of rows, not a value: aggregate(3) adds three rows and
        // aggregate(0) adds none.
        count += value;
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
        // A zero count gives empty rather than 0, whether nothing was aggregated or only zeros
        // were.
        return count != 0 ? new OlapCountAggrEntity(count) : OlapEmptyEntity.INSTANCE;
    }
}
