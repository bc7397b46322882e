package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

/**
 * Average of the leaf values: their sum divided by their count.
 */
public final class OlapFactColumnAvgLeavesAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private double sum = 0;

    private long count = 0;

    @Override
    public void aggregate(long value) {
        // Longs are averaged as doubles, so values beyond 2^53 lose precision.
        aggregate((double) value);
    }

    @Override
    public void aggregate(double value) {
        sum += value;
        count++;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No value gives empty rather than 0/0 = NaN. Example: 2, 4 and 9 give 15 / 3 = 5.
        return count != 0 ? new OlapNumericEntity(sum / count) : OlapEmptyEntity.INSTANCE;
    }
}
