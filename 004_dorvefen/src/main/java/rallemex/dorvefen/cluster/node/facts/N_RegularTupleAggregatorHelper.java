/*
 * Presents one fact tuple and one fixed measure through the aggregator-helper methods by
 * forwarding each query to the measure group. The measure definition is resolved once, at
 * construction, and supplies the name and the empty-zero conversion. Each measure-group call
 * receives the request context, the tuple definition and the three optional filters captured at
 * construction, so aggregation, cardinality and emptiness are all computed over the same
 * selection. The stored aggregation type is only reported; aggregate uses whatever type its caller
 * passes.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_RegularTupleAggregatorHelper extends N_AggregatorHelper {

    private final N_MdxRequestContext context;
    private final N_DrillthroughContext dtContext;
    private final S_FactTupleDef tupleDef;
    private final S_MeasureRef measureRef;
    private final S_MeasureDef measureDef;
    private final OlapAggregationType aggregationType;
    /**
     * Null is stored as given and passed unchanged to every measure-group call that takes it, as
     * are the other two optional fields.
     */
    @Nullable
    private final S_TupleDimensionalityDef overwrittenHierarchies;
    @Nullable
    private final S_VisualTotalsDef visualTotals;
    @Nullable
    private final List<S_RequestSubCubeDef> subCubes;

    public N_RegularTupleAggregatorHelper(N_MdxRequestContext context, N_DrillthroughContext dtContext,
                                          N_MeasureGroup measureGroup, S_FactTupleDef tupleDef, S_MeasureRef measureRef,
                                          OlapAggregationType aggregationType,
                                          @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                          @Nullable List<S_RequestSubCubeDef> subCubes) {
        super(measureGroup);
        this.context = context;
        this.dtContext = dtContext;
        this.tupleDef = tupleDef;
        this.measureRef = measureRef;
        // Resolves through the constructor argument rather than the inherited field, so the lookup
        // happens once here and never again per call.
        this.measureDef = measureGroup.resolveMeasure(measureRef);
        this.aggregationType = aggregationType;
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
        this.subCubes = subCubes;
    }

    @Override
    public boolean isDrillthroughActive() {
        // Read from the request context; dtContext is only forwarded to aggregation.
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        // Reports the type given at construction, which need not match the type a caller later
        // passes to aggregate.
        return aggregationType;
    }

    @Override
    public String getMeasureName() {
        return measureDef.getName();
    }

    @Override
    public boolean hasNulls() {
        boolean hasNulls = measureGroup.hasNulls(measureRef);
        return hasNulls;
    }

    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        // The parameter shadows the field, so the caller's type is used here; for example, the
        // field may hold one type while a caller asks aggregate for another, and the result
        // follows the argument.
        OlapScalarEntity res = measureGroup.aggregateTuple(context, dtContext, tupleDef, measureRef, measureDef,
                aggregationType, overwrittenHierarchies, visualTotals, subCubes);
        return res;
    }

    @Override
    public long cardinality() {
        // Receives the same tuple and optional filters as aggregate but no drillthrough context.
        long cardinality = measureGroup.cardinality(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return cardinality;
    }

    @Override
    public boolean isNoEmpty() {
        boolean noEmpty = measureGroup.isNoEmpty(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return noEmpty;
    }

    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        // Delegates to the measure definition resolved in the constructor.
        return measureDef.toEmptyZeroIfNeeded(scalar);
    }
}
