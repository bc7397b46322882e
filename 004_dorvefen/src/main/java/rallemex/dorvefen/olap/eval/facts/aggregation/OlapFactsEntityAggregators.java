/*
 * Static registry that maps each OlapAggregationType to a shared aggregator strategy, plus a
 * separate strategy for measure vectors. Every table slot starts as the not-supported aggregator,
 * which throws, and the static block replaces the types that are handled. Every strategy runs
 * through the final aggregate(), which calls the subclass's doAggregate and then passes the result
 * through helper.toEmptyZeroIfNeeded. Because the instances are shared between calls, the
 * strategies keep no state of their own.
 */
package rallemex.dorvefen.olap.eval.facts.aggregation;

import rallemex.dorvefen.cluster.node.facts.N_AggregatorHelper;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapCountAggrEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;

public class OlapFactsEntityAggregators {
    /**
     * Indexed by enum ordinal; any type not assigned in the static block keeps the not-supported
     * entry.
     */
    private static final OlapFactsEntityAggregator[] REGULAR_AGGREGATORS = new OlapFactsEntityAggregator[OlapAggregationType.values().length + 1];
    private static final OlapFactsEntityAggregator MEASURE_VECTOR_AGGREGATOR = new OlapFactsMeasureVectorEntityAggregator();

    static {
        // Fills every slot with one shared not-supported instance before the specific types
        // replace their own slots.
        Arrays.fill(REGULAR_AGGREGATORS, new OlapFactsNotSupportedEntityAggregator());

        // Default strategies aggregate with the helper's own aggregation type, so one class covers
        // all of these types.
        REGULAR_AGGREGATORS[OlapAggregationType.SUM.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.MIN.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.MAX.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.AVG_LEAVES.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.DISTINCT_COUNT.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.SUM_SQUARE.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_SORTED.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_UNIQUE.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.VECTOR_ROW_NUMBER.ordinal()] = new OlapFactsDefaultEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.TABLE_ROW_NUMBER.ordinal()] = new OlapFactsDefaultEntityAggregator();

        // These types all aggregate as SUM at this level, whatever type the helper reports.
        REGULAR_AGGREGATORS[OlapAggregationType.OPEN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.CLOSE.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.OPEN_NO_EMPTY.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.CLOSE_NO_EMPTY.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.AVG_CHILDREN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.SUM_CHILDREN.ordinal()] = new OlapFactsSumEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.UNARY_OPERATOR.ordinal()] = new OlapFactsSumEntityAggregator();

        REGULAR_AGGREGATORS[OlapAggregationType.COUNT.ordinal()] = new OlapFactsCountEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.NO_EMPTY.ordinal()] = new OlapFactsNoEmptyEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.NO_EMPTY_ROWS.ordinal()] = new OlapFactsNoEmptyRowsEntityAggregator();
        REGULAR_AGGREGATORS[OlapAggregationType.NONE.ordinal()] = new OlapFactsNoneEntityAggregator();
    }

    public static OlapFactsEntityAggregator regularEntityAggregator(OlapAggregationType aggregationType) {
        // Looks up by ordinal; a null type fails with NullPointerException.
        return REGULAR_AGGREGATORS[aggregationType.ordinal()];
    }

    public static OlapFactsEntityAggregator measureVectorEntityAggregator() {
        return MEASURE_VECTOR_AGGREGATOR;
    }

    public static abstract class OlapFactsEntityAggregator {
        /**
         * Only the default strategy overrides this to return true.
         */
        public boolean isDefault() {
            return false;
        }

        public final OlapScalarEntity aggregate(N_AggregatorHelper helper) {
            OlapScalarEntity scalar = doAggregate(helper);
            // The empty/zero post-processing applies to every strategy, shortcut results included.
            return helper.toEmptyZeroIfNeeded(scalar);
        }

        protected abstract OlapScalarEntity doAggregate(N_AggregatorHelper helper);
    }

    private static final class OlapFactsDefaultEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public boolean isDefault() {
            return true;
        }

        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapAggregationType aggregationType = helper.getAggregationType();
            return helper.aggregate(aggregationType);
        }
    }

    private static final class OlapFactsSumEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            return helper.aggregate(OlapAggregationType.SUM);
        }
    }

    private static final class OlapFactsCountEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // Shortcut used only without drillthrough and without nulls: the count is the helper's
            // cardinality. A cardinality of 5 gives OlapCountAggrEntity(5), and 0 gives the empty
            // entity; any other case falls back to a full COUNT aggregation.
            if(!helper.isDrillthroughActive() && !helper.hasNulls()) {
                long count = helper.cardinality();
                return count == 0 ? OlapEmptyEntity.INSTANCE : new OlapCountAggrEntity(count);
            } else {
                return helper.aggregate(OlapAggregationType.COUNT);
            }
        }
    }

    private static final class OlapFactsNoEmptyEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            if(!helper.isDrillthroughActive() && !helper.hasNulls()) {
                // Passes the negation of isNoEmpty to OlapEmptyEntity.asEmpty, so the result is
                // built without a full aggregation.
                boolean noEmpty = helper.isNoEmpty();
                return OlapEmptyEntity.asEmpty(!noEmpty);
            } else {
                return helper.aggregate(OlapAggregationType.NO_EMPTY);
            }
        }
    }

    private static final class OlapFactsNoEmptyRowsEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // Unlike NO_EMPTY, this shortcut ignores hasNulls; only an active drillthrough forces
            // the full aggregation.
            if(helper.isDrillthroughActive()) {
                return helper.aggregate(OlapAggregationType.NO_EMPTY_ROWS);
            } else {
                boolean noEmpty = helper.isNoEmpty();
                return OlapEmptyEntity.asEmpty(!noEmpty);
            }
        }
    }

    private static final class OlapFactsNoneEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // A value is produced only for exactly one row. For cardinality 0 or 2 the result is
            // empty, and under drillthrough SUM still runs but its result is discarded.
            long cardinality = helper.cardinality();
            if(cardinality != 1) {
                if(helper.isDrillthroughActive()) {
                    helper.aggregate(OlapAggregationType.SUM);
                }
                return OlapEmptyEntity.INSTANCE;
            } else {
                return helper.aggregate(OlapAggregationType.SUM);
            }
        }
    }

    private static final class OlapFactsNotSupportedEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            // The message names both the type and the measure, so an unmapped type can be traced
            // to its measure.
            OlapAggregationType type = helper.getAggregationType();
            String measureName = helper.getMeasureName();
            throw new RuntimeException("internal error: the aggregation type [" + type + "] is not " +
                    "supported (measure : " + measureName + ")");
        }
    }

    private static final class OlapFactsMeasureVectorEntityAggregator extends OlapFactsEntityAggregator {
        @Override
        public OlapScalarEntity doAggregate(N_AggregatorHelper helper) {
            OlapAggregationType aggregationType = helper.getAggregationType();
            // Measure vectors accept only SUM; any other type throws before aggregating.
            if(aggregationType != OlapAggregationType.SUM) {
                throw new RuntimeException("internal error: inconsistent measures-vector processing [" + aggregationType.name() + "]");
            }
            return helper.aggregate(aggregationType);
        }
    }
}
