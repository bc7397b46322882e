package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * What the entity aggregators need to aggregate a tuple of a measure group: the aggregation, the
 * row count and the non-empty test of the tuple's rows.
 */
public abstract class N_AggregatorHelper {

    /**
     * The measure group the tuple's rows are read from.
     */
    protected final N_MeasureGroup measureGroup;

    protected N_AggregatorHelper(N_MeasureGroup measureGroup) {
        this.measureGroup = measureGroup;
    }

    public abstract boolean isDrillthroughActive();

    public abstract OlapAggregationType getAggregationType();

    public abstract String getMeasureName();

    /**
     * True as soon as one aggregated measure has nulls.
     */
    public abstract boolean hasNulls();

    /**
     * The type passed here may differ from getAggregationType().
     */
    public abstract OlapScalarEntity aggregate(OlapAggregationType aggregationType);

    /**
     * Number of rows of the tuple after the request filters.
     */
    public abstract long cardinality();

    public abstract boolean isNoEmpty();

    /**
     * An implementation may return the scalar unchanged.
     */
    public abstract OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar);
}
