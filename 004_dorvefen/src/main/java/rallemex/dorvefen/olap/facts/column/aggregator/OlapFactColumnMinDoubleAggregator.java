package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnMinDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private double value;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        aggregate((double) value);
    }

    @Override
    public void aggregate(double value) {
        // The first value is taken whatever it is, so the default 0 never wins over an
        // all-positive input.
        if (!hit || value < this.value) {
            this.value = value;
        }
        hit = true;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        // No value gives empty.
        return hit ? new OlapNumericEntity(value) : OlapEmptyEntity.INSTANCE;
    }
}
