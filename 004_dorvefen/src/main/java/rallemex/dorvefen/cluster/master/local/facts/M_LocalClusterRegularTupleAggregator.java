/*
 * Evaluates one facts tuple for a regular measure through the local cluster's node engine.
 * aggregateTuple brackets the evaluation with listener begin and end callbacks when listening is
 * on, then records tuple statistics unless they are frozen. During evaluation the tuple is pushed
 * onto the drillthrough stack while drillthrough is active, and popped afterwards. The engine and
 * measure group ref are fixed at construction. The session, statement and request refs, the
 * measure and the tuple come from inherited state.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.cluster.master.facts.M_ClusterRegularTupleAggregator;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;

public class M_LocalClusterRegularTupleAggregator extends M_ClusterRegularTupleAggregator {
    private final M_LocalCluster cluster;
    private final N_OlapEngine engine;
    private final S_MeasureGroupRef measureGroupRef;

    public M_LocalClusterRegularTupleAggregator(M_LocalCluster cluster, S_MeasureGroupRef measureGroupRef,
                                                GFContext context, GFFactsEvalTuple tuple) {
        super(context, tuple);

        this.cluster = cluster;
        // The engine is taken once from the cluster, and every evaluation by this aggregator goes
        // to it.
        this.engine = cluster.getEngine();
        this.measureGroupRef = measureGroupRef;
    }

    @Override
    public OlapScalarEntity aggregateTuple(GFContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        boolean instrExecListening = context.isInstrExecListening();

        OlapScalarEntity res;
        // The listener and the listening flag must both be present; if either is missing, the
        // tuple is evaluated without callbacks.
        if ((listener != null) && instrExecListening) {
            res = doAggregateTupleAndListen(context, listener);
        } else {
            res = doAggregateTuple(context);
        }

        // Statistics are recorded after evaluation on both paths, and only while the context's
        // stats are not frozen.
        if (!context.isStatsFrozen()) {
            onTupleAggregate(this.tuple, this.measure);
        }
        return res;
    }

    private OlapScalarEntity doAggregateTupleAndListen(GFContext context, OlapInstrExecListener listener) {
        listener.beginFactTupleAggregation(this.tuple);
        try {
            OlapScalarEntity res = doAggregateTuple(context);
            listener.endFactTupleAggregation(this.tuple, res);
            return res;
        } catch (RuntimeException ex) {
            listener.endFactTupleAggregationOnError(this.tuple, ex);
            throw ex;
        }
    }

    private OlapScalarEntity doAggregateTuple(GFContext context) {
        // The push here and the pop after the engine call pair up, so the drillthrough context
        // sees this tuple as current only during evaluation.
        if (context.isDrillthroughActive()) {
            context.pushCurrentTupleForDrillthrough(this.tuple);
        }

        OlapScalarEntity res;
        S_MeasureRef[] measureRefs = this.measure.getClusterRefs();
        // A measure with exactly one cluster ref uses the single-ref overload. Zero or several
        // refs go through the array overload, with the same remaining arguments.
        if (measureRefs.length == 1) {
            res = this.engine.evalTuple(this.sessionContextRef, this.mdxStatementContextRef, this.mdxRequestContextRef,
                    context.drillthroughContext(),
                    this.measureGroupRef, measureRefs[0],
                    this.measure.getHierarchyAggregationType(),
                    this.tuple, this.overwrittenHierarchies,
                    this.visualTotals, this.subCubes
            );
        } else {
            res = this.engine.evalTuple(this.sessionContextRef, this.mdxStatementContextRef, this.mdxRequestContextRef,
                    context.drillthroughContext(),
                    this.measureGroupRef, measureRefs,
                    this.measure.getHierarchyAggregationType(),
                    this.tuple, this.overwrittenHierarchies,
                    this.visualTotals, this.subCubes
            );
        }

        if (context.isDrillthroughActive()) {
            context.popCurrentTupleForDrillthrough();
        }

        return res;
    }

}
