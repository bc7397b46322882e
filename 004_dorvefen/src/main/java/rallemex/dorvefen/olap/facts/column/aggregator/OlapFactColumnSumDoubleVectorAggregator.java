package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.Arrays;

/**
 * Sums the row vectors element by element (a shorter vector adds nothing to the trailing
 * elements); with average set, each element sum is divided by the number of vectors.
 */
public final class OlapFactColumnSumDoubleVectorAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private final boolean average;

    private double[] sums = new double[0];

    private long count = 0;

    public OlapFactColumnSumDoubleVectorAggregator(boolean average) {
        this.average = average;
    }

    @Override
    public void aggregateVector(IOlapDoubleValueIterable values) {
        int size = values.size();
        // sums only grows. A longer vector widens it with zeros, and a shorter one leaves the
        // trailing sums untouched.
        if (size > sums.length) {
            sums = Arrays.copyOf(sums, size);
        }
        for (int ii = 0; ii < size; ii++) {
            sums[ii] += values.value(ii);
        }
        count++;
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        if (count == 0) {
            return OlapEmptyEntity.INSTANCE;
        }
        // The result gets its own array, so later aggregate calls do not change it.
        double[] res = sums.clone();
        if (average) {
            for (int ii = 0; ii < res.length; ii++) {
                // Every element is divided by the full vector count, trailing ones included: [1,2]
                // and [3] give [2,1].
                res[ii] /= count;
            }
        }
        return new OlapDoubleVectorEntity(res);
    }
}
