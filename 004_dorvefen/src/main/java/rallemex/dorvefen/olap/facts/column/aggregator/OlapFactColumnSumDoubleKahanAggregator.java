/*
 * Sums inputs with Kahan compensated summation. It keeps a separate running sum and compensation
 * term for negative values and for non-negative values, and adds the two sums only when the result
 * is read. Long inputs are converted to double first, and hit marks whether any input arrived.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnSumDoubleKahanAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private double cP = 0d;

    private double sumP = 0d;

    private double cN = 0d;

    private double sumN = 0d;

    private boolean hit = false;

    @Override
    public void aggregate(long value) {
        aggregate((double) value);
    }

    @Override
    public void aggregate(double value) {
        // negative and positive values are summed separately, each with its own compensation
        if (value < 0) {
            double y = value - cN;
            double t = sumN + y;
            // cN keeps the low-order part of y that was lost when it was added to sumN, and that
            // part is put back into the next negative value.
            cN = (t - sumN) - y;
            sumN = t;
        } else {
            double y = value - cP;
            double t = sumP + y;
            // Example: sumP = 2^53 and value 1 give t = 2^53 after rounding, so cP = (2^53 - 2^53)
            // - 1 = -1; the next value 1 becomes y = 2, and t = 2^53 + 2 exactly.
            cP = (t - sumP) - y;
            sumP = t;
        }
        hit = true;
    }

    public double aggregation() {
        return sumP + sumN;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return hit ? new OlapNumericEntity(sumP + sumN) : OlapEmptyEntity.INSTANCE;
    }
}
