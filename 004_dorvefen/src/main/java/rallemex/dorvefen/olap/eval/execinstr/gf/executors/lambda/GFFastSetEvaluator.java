package rallemex.dorvefen.olap.eval.execinstr.gf.executors.lambda;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.dorvefen.cluster.master.facts.M_ClusterSetTupleAggregator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Set evaluator aggregating the facts of a measure group directly for each tuple of the set (no
 * per tuple evaluation of the lambda tuple).
 */
public class GFFastSetEvaluator implements GFSetEvaluator {
    private final M_ClusterSetTupleAggregator aggregator;

    public GFFastSetEvaluator(GFContext context, IOlapFactMeasureGroupManagerForEval facts, M_ClusterSetTupleAggregator aggregator) {
        // Counted in the statement's evaluation statistics once per evaluator created.
        context.getStatementExecutionContext().getEvalStatistics().onSetEvaluator();
        this.aggregator = aggregator;
    }

    @Override
    public OlapScalarEntity evaluate(GFContext context, @Nullable OlapTuple iTuple) {
        // The tuple is set on the aggregator before aggregating, so the aggregator holds per-call
        // state and two evaluate calls must not overlap on it.
        aggregator.iTuple(iTuple);
        return aggregator.aggregateTuple(context);
    }

    @Override
    public void onFinally() {
        // Forwarded so the aggregator is finished together with this evaluator.
        aggregator.onFinally();
    }
}
