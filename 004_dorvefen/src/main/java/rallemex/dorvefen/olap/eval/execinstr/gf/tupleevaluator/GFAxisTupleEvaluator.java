package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Tuple evaluator of an axis: values are computed (and cached) by the statement evaluator.
 */
public class GFAxisTupleEvaluator extends GFTupleEvaluator {
    private final GFStatementTupleEvaluator statementEvaluator;

    public GFAxisTupleEvaluator(GFStatementTupleEvaluator statementEvaluator) {
        this.statementEvaluator = statementEvaluator;
    }

    @Override
    public OlapScalarEntity getValue(GFContext context, OlapTuple tuple) {
        // Delegated so that the values computed on an axis share the calculated member caches of
        // the statement.
        return statementEvaluator.getValue(context, tuple);
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        // Follows the statement evaluator, which always accepts parallel processing.
        return statementEvaluator.isAcceptingParallelLambdaProcessing();
    }
}
