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

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Aggregator helper of a measures vector: the measures of one measure group aggregated together
 * over the rows of the same tuple, each with the given aggregation type.
 */
public class N_MeasureVectorTupleAggregatorHelper extends N_AggregatorHelper {

    private final N_MdxRequestContext context;
    private final N_DrillthroughContext dtContext;
    private final S_FactTupleDef tupleDef;
    private final S_MeasureRef[] measureRefs;
    private final S_MeasureDef[] measureDefs;
    private final OlapAggregationType aggregationType;
    @Nullable
    private final S_TupleDimensionalityDef overwrittenHierarchies;
    @Nullable
    private final S_VisualTotalsDef visualTotals;
    @Nullable
    private final List<S_RequestSubCubeDef> subCubes;

    public N_MeasureVectorTupleAggregatorHelper(N_MdxRequestContext context, N_DrillthroughContext dtContext,
                                                N_MeasureGroup measureGroup, S_FactTupleDef tupleDef, S_MeasureRef[] measureRefs,
                                                OlapAggregationType aggregationType,
                                                @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                                @Nullable List<S_RequestSubCubeDef> subCubes) {
        super(measureGroup);
        this.context = context;
        this.dtContext = dtContext;
        this.tupleDef = tupleDef;
        this.measureRefs = measureRefs;
        // Resolved once here. measureDefs[ii] is always the definition of measureRefs[ii].
        this.measureDefs = new S_MeasureDef[measureRefs.length];
        for (int ii = 0; ii < measureRefs.length; ii++) {
            this.measureDefs[ii] = measureGroup.resolveMeasure(measureRefs[ii]);
        }
        this.aggregationType = aggregationType;
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
        this.subCubes = subCubes;
    }

    @Override
    public boolean isDrillthroughActive() {
        // Read from the request context, not fixed per helper.
        return context.isDrillthroughActive();
    }

    @Override
    public OlapAggregationType getAggregationType() {
        return aggregationType;
    }

    @Override
    public String getMeasureName() {
        // Names joined by commas without spaces, e.g. measures "Sales" and "Cost" give
        // "Sales,Cost".
        StringBuilder sb = new StringBuilder();
        for (S_MeasureDef measureDef : measureDefs) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(measureDef.getName());
        }
        return sb.toString();
    }

    @Override
    public boolean hasNulls() {
        // True if any measure of the vector has nulls.
        for (S_MeasureRef measureRef : measureRefs) {
            if (measureGroup.hasNulls(measureRef)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public OlapScalarEntity aggregate(OlapAggregationType aggregationType) {
        // Every element of the vector uses the type passed in, not the aggregationType field.
        OlapAggregationType[] aggregationTypes = new OlapAggregationType[measureDefs.length];
        Arrays.fill(aggregationTypes, aggregationType);
        return measureGroup.aggregateTuple(context, dtContext, tupleDef, measureRefs, measureDefs, aggregationTypes,
                overwrittenHierarchies, visualTotals, subCubes);
    }

    @Override
    public long cardinality() {
        // Row count and non-empty test depend only on the tuple and filters, never on which
        // measures are in the vector.
        return measureGroup.cardinality(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
    }

    @Override
    public boolean isNoEmpty() {
        return measureGroup.isNoEmpty(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
    }

    /**
     * The vector is kept as aggregated: empty elements stay empty.
     */
    @Override
    public OlapScalarEntity toEmptyZeroIfNeeded(OlapScalarEntity scalar) {
        return scalar;
    }
}
