/*
 * Wraps a set-tuple aggregator as a context reference with its own sequence id, and turns the
 * aggregator's current state into an init-data object. createObjectInitData reads these values
 * from the aggregator: the statement and request contexts, the measure group, the tuple and its
 * bitset, the first measure cluster ref, the overwritten hierarchies, the visual totals and the
 * sub-cubes. It hands them, together with this reference, to S_SetEvaluatorContextInitData.
 */
package rallemex.dorvefen.cluster.shared.context;

import rallemex.dorvefen.cluster.master.local.facts.M_LocalClusterSetTupleAggregator;
import rallemex.dorvefen.cluster.shared.common.S_ContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class S_SetEvaluatorContextRef extends S_ContextRef {
    /**
     * Shared by all instances of this class, so ids start at 0 and rise by one per construction,
     * even across threads; other reference classes keep separate counters.
     */
    private static final AtomicLong NEXT_UID = new AtomicLong();

    private final M_LocalClusterSetTupleAggregator m_setEvaluator;

    public S_SetEvaluatorContextRef(M_LocalClusterSetTupleAggregator setEvaluator) {
        // The aggregator's debug label becomes this reference's debug text, so a null setEvaluator
        // throws here.
        super(setEvaluator.__debug(), NEXT_UID.getAndIncrement());
        this.m_setEvaluator = setEvaluator;
    }

    public S_SetEvaluatorContextInitData createObjectInitData() {
        final S_MdxStatementRequestContextRef mdxStatementContextRef = m_setEvaluator.getMdxStatementContextRef();
        final S_MdxRequestContextRef mdxRequestContextRef = m_setEvaluator.getMdxRequestContextRef();
        final S_MeasureGroupRef measureGroupRef = m_setEvaluator.getMeasureGroupRef();
        final S_FactTupleDef tupleDef = m_setEvaluator.getTuple();
        final OlapBitSet tupleD = m_setEvaluator.getTupleD();

        // Only the first cluster ref is sent, and an empty array makes this throw
        // ArrayIndexOutOfBoundsException.
        final S_MeasureRef measureRef = m_setEvaluator.getMeasure().getClusterRefs()[0];
        final S_TupleDimensionalityDef overwrittenHierarchies = m_setEvaluator.getOverwrittenHierarchies();
        final S_VisualTotalsDef visualTotals = m_setEvaluator.getVisualTotals();
        final List<S_RequestSubCubeRef> subCube = m_setEvaluator.getSubCubes();
        return new S_SetEvaluatorContextInitData(mdxStatementContextRef,
                mdxRequestContextRef,
                this,
                measureGroupRef,
                tupleDef,
                tupleD,
                measureRef,
                overwrittenHierarchies,
                visualTotals,
                subCube);
    }
}
