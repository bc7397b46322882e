/*
 * Evaluates a facts tuple for a set-based measure, one iterated tuple at a time, through the local
 * cluster's node engine. Construction registers a set evaluator context in the cluster, identified
 * by a context ref that wraps this aggregator, and onFinally deletes it. The caller must set the
 * current iterated tuple with iTuple before each aggregateTuple. The engine then evaluates that
 * tuple against the stored context. Listener callbacks and drillthrough use a copy of the
 * evaluated tuple in which the lambda tuple is replaced by the iterated one.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

public class M_LocalClusterSetTupleAggregator extends M_ClusterSetTupleAggregator {
    private final M_LocalCluster cluster;
    private final N_OlapEngine engine;
    private final S_MeasureGroupRef measureGroupRef;
    /**
     * Passed with the iterated tuple to replaceIteratedTupleForSetEvaluation to build the concrete
     * tuple reported to listeners and drillthrough.
     */
    private final OlapTuple lambdaTuple;
    private final OlapBitSet evalTupleD;

    private final S_MdxStatementRequestContextRef statementContextRef;
    private final S_MdxRequestContextRef mdxRequestContextRef;
    private final S_SetEvaluatorContextRef contextRef;

    /**
     * Current iterated tuple. It is null until iTuple is called, and aggregateTuple fails while it
     * is null.
     */
    @Nullable
    private OlapTuple iTuple;

    public M_LocalClusterSetTupleAggregator(M_LocalCluster cluster, S_MeasureGroupRef measureGroupRef, GFContext context,
                                            OlapTuple lambdaTuple, GFFactsEvalTuple tuple, OlapBitSet evalTupleD) {
        super(context, tuple);

        this.cluster = cluster;
        this.engine = cluster.getEngine();
        this.measureGroupRef = measureGroupRef;
        this.lambdaTuple = lambdaTuple;
        this.evalTupleD = evalTupleD;

        // The context ref is built from this aggregator. Its init data supplies the request
        // context refs and is passed to the cluster to create the set evaluator context, which
        // onFinally removes.
        this.contextRef = new S_SetEvaluatorContextRef(this);
        S_SetEvaluatorContextInitData initData = this.contextRef.createObjectInitData();
        this.statementContextRef = initData.getMdxStatementContextRef();
        this.mdxRequestContextRef = initData.getMdxRequestContextRef();
        cluster.createSetEvaluatorContext(this.sessionContextRef, initData);
    }

    @Override
    public void onFinally() {
        // The set evaluator context created in the constructor is deleted first, and the inherited
        // cleanup runs after it.
        this.cluster.deleteSetEvaluatorContext(this.sessionContextRef, this.mdxStatementContextRef, this.mdxRequestContextRef, this.contextRef);
        super.onFinally();
    }

    @SuppressWarnings("unused")
    public String __debug() {
        return this.measure.getNameX();
    }

    public S_MeasureGroupRef getMeasureGroupRef() {
        return this.measureGroupRef;
    }

    public OlapBitSet getTupleD() {
        return this.evalTupleD;
    }

    @Override
    public void iTuple(@Nullable OlapTuple iTuple) {
        this.iTuple = iTuple;
        // Categories of the new tuple are touched as soon as it is set, before any evaluation uses
        // it.
        IOlapMembers.touchCategories(iTuple);
    }

    private OlapTuple assertIteratedTuple() {
        if (this.iTuple == null) {
            throw new RuntimeException("internal error: missing iterator tuple");
        }
        return this.iTuple;
    }

    @Override
    public OlapScalarEntity aggregateTuple(GFContext context) {
        // Fails fast with an internal error if no iterated tuple was set. Unlike the regular
        // aggregator, statistics are recorded inside doAggregateTuple rather than here.
        OlapTuple iTuple = assertIteratedTuple();

        OlapInstrExecListener listener = context.getInstrExecListener();
        OlapScalarEntity res;
        if ((listener != null) && context.isInstrExecListening()) {
            res = doAggregateTupleAndListen(listener, context, iTuple);
        } else {
            res = doAggregateTuple(context, iTuple);
        }

        return res;
    }

    private OlapScalarEntity doAggregateTupleAndListen(OlapInstrExecListener listener, GFContext context, OlapTuple iTuple) {
        // The listener sees the tuple with the lambda tuple replaced by the iterated one. The
        // engine call itself receives only the iterated tuple and the context ref.
        GFFactsEvalTuple xTuple = this.tuple.replaceIteratedTupleForSetEvaluation(context, this.lambdaTuple, iTuple);

        listener.beginFactSetTupleAggregation(this.measure, xTuple);
        OlapScalarEntity res = doAggregateTuple(context, iTuple);
        listener.endFactSetTupleAggregation(this.measure, xTuple, res);
        return res;
    }

    private OlapScalarEntity doAggregateTuple(GFContext context, OlapTuple iTuple) {
        if (context.isDrillthroughActive()) {
            GFFactsEvalTuple xTuple = this.tuple.replaceIteratedTupleForSetEvaluation(context, this.lambdaTuple, iTuple);
            context.pushCurrentTupleForDrillthrough(xTuple);
        }

        // The measure group, measure and evaluated tuple are not passed here. The call carries the
        // set evaluator contextRef and the iterated tuple.
        OlapScalarEntity res = this.engine.evalSetTuple(this.sessionContextRef, this.mdxStatementContextRef, this.mdxRequestContextRef,
                this.contextRef, context.drillthroughContext(), iTuple);

        if (context.isDrillthroughActive()) {
            context.popCurrentTupleForDrillthrough();
        }

        if (iTuple != null) {
            // Set statistics are recorded once per iterated tuple, and only while the context's
            // stats are not frozen.
            if (!context.isStatsFrozen()) {
                onTupleAggregateSet(iTuple, this.measure);
            }
        }

        return res;
    }

}
