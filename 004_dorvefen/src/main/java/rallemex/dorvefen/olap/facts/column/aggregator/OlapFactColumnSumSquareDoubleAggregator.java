package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumSquareDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private double sum = 0;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        // Longs are squared as doubles, so large longs lose precision.
        aggregate((double) value);
    }

    @Override
    public void aggregate(double value) {
        sum += value * value;
        hit = true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // Example: 3 and -4 give 9 + 16 = 25. No value gives empty.
        return hit ? new OlapNumericEntity(sum) : OlapEmptyEntity.INSTANCE;
    }
}
