/*
 * Sums long and double inputs into one plain double, and reports the empty entity rather than 0
 * when nothing was added. The static create factory checks USE_KAHAN on each call and returns the
 * compensated-sum aggregator when the flag is set.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumDoubleAggregator extends OlapScalarEntityFactColumn.Aggregator {

    /**
     * This is a global switch shared by every caller of create, and it only affects aggregators
     * created after it changes.
     */
    public static boolean USE_KAHAN = false;

    private double sum = 0;

    private boolean hit = false;

    public static OlapScalarEntityFactColumn.Aggregator create() {
        return USE_KAHAN ? new OlapFactColumnSumDoubleKahanAggregator() : new OlapFactColumnSumDoubleAggregator();
    }

    @Override
    public void aggregate(long value) {
        // The long is converted to double before it is added, so longs beyond 2^53 in magnitude
        // can lose low bits.
        this.sum += value;
        hit = true;
    }

    @Override
    public void aggregate(double value) {
        this.sum += value;
        hit = true;
    }

    public double aggregation() {
        return sum;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return hit ? new OlapNumericEntity(sum) : OlapEmptyEntity.INSTANCE;
    }
}
