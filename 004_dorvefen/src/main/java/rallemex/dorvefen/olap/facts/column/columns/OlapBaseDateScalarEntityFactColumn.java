/*
 * Base class for comparable date-like fact columns. It tags them with the datetime tidy type and
 * changes only the distinct-count path, leaving every other aggregation type to the parent.
 * Distinct count uses a private aggregator that returns true from useLongInDates and forwards each
 * long value to the bit-set distinct counter, so dates are counted by their long form. The
 * distinct-count transform is allowed only when the optimisation level is AGGRESSIVE.
 */
package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.facts.column.aggregator.OlapFactColumnDistinctCountIntAggregator;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

public abstract class OlapBaseDateScalarEntityFactColumn<T extends Comparable> extends OlapComparableScalarEntityFactColumn<T> {

    public OlapBaseDateScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
    }

    @Override
    public OlapScalarEntityTidyType getTidyEntityType() {
        return OlapScalarEntityTidyType.DATETIME;
    }

    @Override
    public OlapScalarEntityFactColumn.Aggregator createAggregator(OlapAggregationType aggregationType) {
        if (aggregationType == OlapAggregationType.DISTINCT_COUNT) {
            // A new aggregator is created on every call, which matters because the bit-set counter
            // frees its sets once its result is read.
            return new DatesDistinctCountAggregator();
        }
        return super.createAggregator(aggregationType);
    }

    @Override
    public boolean shouldTransformToDistinctCount(DistinctCountOptimType distinctCountOptim) {
        // Any level other than AGGRESSIVE, including null, returns false.
        return distinctCountOptim == DistinctCountOptimType.AGGRESSIVE;
    }

    private static final class DatesDistinctCountAggregator extends OlapScalarEntityFactColumn.Aggregator {

        /**
         * Only the long overload of aggregate is overridden here; double values get no special
         * handling in this class.
         */
        private final OlapFactColumnDistinctCountIntAggregator aggregator = new OlapFactColumnDistinctCountIntAggregator();

        @Override
        public void aggregate(long value) {
            this.aggregator.aggregate(value);
        }

        @Override
        public boolean useLongInDates() {
            return true;
        }

        @Override
        public OlapScalarEntity asScalarEntity() {
            return this.aggregator.asScalarEntity();
        }
    }
}
