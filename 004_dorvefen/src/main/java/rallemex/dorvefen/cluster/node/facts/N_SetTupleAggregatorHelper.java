/*
 * Presents a tuple evaluated within a set evaluator through the aggregator-helper methods. Unlike
 * a helper fixed to one measure, it stores no measure: the measure definition and reference are
 * read from the set evaluator context on every call, so name, aggregation type, null check and
 * empty-zero conversion follow whatever measure that context holds at call time. Aggregation,
 * cardinality and emptiness go to the measure group's set-tuple variants, which take only the
 * context and tuple.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_SetEvaluatorContext;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

public class N_SetTupleAggregatorHelper extends N_AggregatorHelper {

    private final N_DrillthroughContext dtContext;
    /**
     * Source of the current measure on every call; nothing about the measure is cached in this
     * helper.
     */
    private final N_SetEvaluatorContext context;
    private final S_FactTupleDef tupleDef;

    public N_SetTupleAggregatorHelper(N_DrillthroughContext dtContext, N_SetEvaluatorContext context,
                                      N_MeasureGroup measureGroup, S_FactTupleDef tupleDef) {
        super(measureGroup);
        this.dtContext = dtContext;
        this.context = context;
        this.tupleDef = tupleDef;
    }

    @Override
    public boolean isDrillthroughActive() {
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        S_MeasureDef measureDef = getMeasureDef();
        // The type comes from the measure's hierarchy aggregation setting, not from a constructor
        // argument.
        return measureDef.getHierarchyAggregationType();
    }

    @Override
    public String getMeasureName() {
        S_MeasureDef measureDef = getMeasureDef();
        return measureDef.getName();
    }

    private S_MeasureDef getMeasureDef() {
        return context.getMeasureDef();
    }

    @Override
    public boolean hasNulls() {
        // The reference is fetched fresh, so the null check follows the context's current measure.
        S_MeasureRef measureRef = context.getMeasureRef();
        boolean hasNulls = this.measureGroup.hasNulls(measureRef);
        return hasNulls;
    }

    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        // Forwards the caller's type, which may differ from what getAggregationType reports.
        return measureGroup.aggregateSetTuple(dtContext, context, tupleDef, aggregationType);
    }

    @Override
    public long cardinality() {
        // Only the set context and tuple are passed; no hierarchy overrides, visual totals or
        // sub-cubes are supplied here.
        long cardinality = measureGroup.cardinalitySetTuple(context, tupleDef);
        return cardinality;
    }

    @Override
    public boolean isNoEmpty() {
        boolean noEmpty = measureGroup.isNoEmptySetTuple(context, tupleDef);
        return noEmpty;
    }

    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        S_MeasureDef measureDef = getMeasureDef();
        return measureDef.toEmptyZeroIfNeeded(scalar);
    }
}
