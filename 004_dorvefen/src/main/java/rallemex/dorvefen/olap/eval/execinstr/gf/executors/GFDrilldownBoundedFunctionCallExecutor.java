package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Base of the drilldown functions keeping a bounded number of children ranked by a lambda.
 */
public abstract class GFDrilldownBoundedFunctionCallExecutor extends GFFunctionCallExecutor {

    protected GFDrilldownBoundedFunctionCallExecutor(GFFunctionArgs funArgs, GFFunctionCallNode<?> functionCallNode) {
        super(funArgs, functionCallNode);
    }

    @Override
    public abstract OlapNonScalarEntity execute(GFContext context, GFTupleEvaluator evaluator);

    /**
     * Evaluates the lambda for each child (as current tuple) and keeps the tuples in the bounded
     * sorted collection. Children left out by the bound mark the statement for drilldown stop (the
     * drilldownStop of its GVI meta information).
     */
    protected void applyLambda(GFContext context, GFTupleEvaluator cache, GFNode lambda,
                               OlapTupleSet<? extends OlapTuple> children, OlapCountBoundedSortedVTuples bounded, int count) {
        // With a zero bound no lambda is evaluated; any existing child is left out, so the
        // drilldown is marked stopped. An empty set marks nothing.
        if (count == 0) {
            if (!children._isEmpty())
                context.getStatementExecutionContext().markForDrilldownStop();
            return;
        }
        final OlapIterator<? extends OlapTuple> tuples = children.getIterator(false);
        tuples.reset();
        OlapTuple child;
        int pos = 0;
        while ((child = tuples.next()) != null) {
            context.assertNotCancelling("drilldown-bounded");
            // Each child becomes the current tuple while its lambda runs; restored in finally even
            // if the lambda throws.
            final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(child);
            try {
                final OlapEntity entity = lambda.execute(context, cache);
                final OlapScalarEntity value = entity instanceof OlapScalarEntity scalar ? scalar : entity.toValue(context, cache);
                // pos records the 0-based iteration order of the child.
                bounded.add(child, value, pos++);
            } finally {
                context.popEvaluatedTuple(prev);
            }
        }
        // pos now counts all children; more than the bound means some were left out. E.g. 7
        // children with count 5 marks the stop, 5 children do not.
        if (pos > count)
            context.getStatementExecutionContext().markForDrilldownStop();
    }
}
