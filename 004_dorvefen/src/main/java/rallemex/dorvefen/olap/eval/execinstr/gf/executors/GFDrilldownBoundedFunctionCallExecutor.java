package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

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
     * sorted collection.
     */
    protected void applyLambda(GFContext context, GFTupleEvaluator cache, GFNode lambda,
                               OlapTupleSet<? extends OlapTuple> children, OlapCountBoundedSortedVTuples bounded, int count) {
        if (count == 0)
            return;
        final OlapIterator<? extends OlapTuple> tuples = children.getIterator(false);
        tuples.reset();
        OlapTuple child;
        int pos = 0;
        while ((child = tuples.next()) != null) {
            context.assertNotCancelling("drilldown-bounded");
            final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(child);
            try {
                final OlapEntity entity = lambda.execute(context, cache);
                final OlapScalarEntity value = entity instanceof OlapScalarEntity scalar ? scalar : entity.toValue(context, cache);
                bounded.add(child, value, pos++);
            } finally {
                context.popEvaluatedTuple(prev);
            }
        }
    }
}
