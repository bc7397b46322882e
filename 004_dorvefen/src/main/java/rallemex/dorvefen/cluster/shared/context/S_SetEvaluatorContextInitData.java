/*
 * Immutable bundle for a set evaluator context. It links upward to the statement ref and the
 * request ref next to its own ref, and carries the measure group, fact tuple definition, the
 * tupleD bit set and the measure. Three optional parts may be null: overwritten hierarchy
 * dimensionality, visual totals, and a list of request sub-cube refs. Getters return the stored
 * objects as given, so callers share them with whoever built the bundle.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class S_SetEvaluatorContextInitData {

    /**
     * The three refs run from statement to request to this evaluator; the request ref's own init
     * data points back to the same kind of statement ref.
     */
    private final S_MdxStatementRequestContextRef   mdxStatementContextRef;
    private final S_MdxRequestContextRef            mdxContextRef;
    private final S_SetEvaluatorContextRef          ref;

    private final S_MeasureGroupRef                 measureGroupRef;
    private final S_FactTupleDef                    tupleDef;
    /**
     * Kept as passed; this class never reads or changes the bit set.
     */
    private final OlapBitSet                        tupleD;
    private final S_MeasureRef                      measureRef;

    @Nullable
    private final S_TupleDimensionalityDef          overwrittenHierarchies;

    @Nullable
    private final S_VisualTotalsDef                 visualTotals;

    /**
     * Null and an empty list stay distinct here; no conversion happens.
     */
    @Nullable
    private final List<S_RequestSubCubeRef>         subCubes;

    public S_SetEvaluatorContextInitData( S_MdxStatementRequestContextRef mdxStatementContextRef, S_MdxRequestContextRef mdxContextRef, S_SetEvaluatorContextRef ref,
                                          S_MeasureGroupRef measureGroupRef, S_FactTupleDef tupleDef, OlapBitSet tupleD, S_MeasureRef measureRef,
                                          @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeRef> subCubes )
    {
        this.mdxStatementContextRef = mdxStatementContextRef;
        this.mdxContextRef = mdxContextRef;
        this.ref = ref;
        this.measureGroupRef = measureGroupRef;
        this.tupleDef = tupleDef;
        this.tupleD = tupleD;
        this.measureRef = measureRef;
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.visualTotals = visualTotals;
        // The list is stored as the same object, not copied, so later changes by the caller show
        // through getSubCubes.
        this.subCubes = subCubes;
    }

    public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
        return mdxStatementContextRef;
    }

    public S_MdxRequestContextRef getMdxRequestContextRef() {
        return mdxContextRef;
    }

    public S_SetEvaluatorContextRef getRef() {
        return ref;
    }

    public S_MeasureGroupRef getMeasureGroupRef() {
        return measureGroupRef;
    }

    public S_FactTupleDef getTupleDef() {
        return tupleDef;
    }

    public OlapBitSet getTupleD() {
        return tupleD;
    }

    public S_MeasureRef getMeasureRef() {
        return measureRef;
    }

    @Nullable
    public S_TupleDimensionalityDef getOverwrittenHierarchies() {
        return overwrittenHierarchies;
    }

    @Nullable
    public S_VisualTotalsDef getVisualTotals() {
        return visualTotals;
    }

    @Nullable
    public List<S_RequestSubCubeRef> getSubCubes() {
        return subCubes;
    }

}
