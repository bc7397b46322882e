/*
 * Counts distinct long values by marking each one in one of two large bit sets: one holds values
 * of zero and up, the other holds the absolute values of negatives, because a bit index cannot be
 * negative. asScalarEntity adds the two cardinalities and then drops both sets, so it must be
 * called once, after all aggregate calls.
 */
package rallemex.dorvefen.olap.facts.column.aggregator;

import rallemex.common.utils.CdLargeBitSet;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

public final class OlapFactColumnDistinctCountIntAggregator extends OlapScalarEntityFactColumn.Aggregator {

    private CdLargeBitSet posBitSet = new CdLargeBitSet();

    private CdLargeBitSet negBitSet = new CdLargeBitSet();

    @Override
    public void aggregate(long value) {
        if (value >= 0) {
            // store positive values
            posBitSet.set(value);
        } else {
            // store negative (absolute) values
            negBitSet.set(-value);
        }
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        int count = asIntValue();
        return count != 0? new OlapNumericEntity(count) : OlapEmptyEntity.INSTANCE;
    }

    protected int asIntValue() {
        // The two sets never overlap in meaning: inputs 3, 3 and -3 set bit 3 in each set, giving
        // 1 + 1 = 2 distinct values.
        int count = posBitSet.cardinality() + negBitSet.cardinality();
        // After this, both fields are null, so neither aggregate nor a second read may follow.
        posBitSet = null;    // free
        negBitSet = null;    // free
        return count;
    }
}
