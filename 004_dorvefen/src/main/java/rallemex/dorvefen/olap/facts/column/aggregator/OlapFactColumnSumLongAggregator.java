package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumLongAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private long sum = 0;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        sum += value;
        hit = true;
    }

    @Override
    public void aggregate(double value) {
        // Doubles are truncated toward zero before summing: 1.5 + 1.5 gives 2.
        aggregate((long) value);
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No value gives empty, while values summing to 0 give 0.
        return hit ? new OlapNumericEntity(sum) : OlapEmptyEntity.INSTANCE;
    }
}
