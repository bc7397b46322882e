package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDoubleLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Evaluates a matrix function: the lambda (arg 2) is evaluated for each pair of tuples of the two
 * sets (args 0 and 1), the values being handed to the calculator row by row.
 */
public class GFDoubleLambdaCallExecutor extends GFFunctionCallExecutor {
    private final OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc;

    public GFDoubleLambdaCallExecutor(GFFunctionArgs funArgs, GFDoubleLambdaNode node, OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc, boolean canApplyFastCrossJoin) {
        super(funArgs, node);
        this.calc = calc;
    }

    @Override
    public OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        final OlapListTupleSet<? extends OlapTuple> set1 = funArgs.toSet(context, 0).asTupleList();
        final OlapListTupleSet<? extends OlapTuple> set2 = funArgs.toSet(context, 1).asTupleList();
        final GFNode lambda = funArgs.getArg(2);

        // Values reach calc row by row, set1 outer and set2 inner: with 3 and 4 tuples calc gets
        // 12 values, the first 4 for the first tuple of set1.
        calc.init(funArgs, set1, set2);

        final OlapIterator<? extends OlapTuple> tuples1 = set1.getIterator(false);
        tuples1.reset();
        OlapTuple tuple1;
        while ((tuple1 = tuples1.next()) != null) {
            // A fresh iterator per outer tuple restarts set2 from its first tuple.
            final OlapIterator<? extends OlapTuple> tuples2 = set2.getIterator(false);
            tuples2.reset();
            OlapTuple tuple2;
            while ((tuple2 = tuples2.next()) != null) {
                // Checked for every pair, so a cancel is noticed inside a large matrix, not only
                // between rows.
                context.assertNotCancelling("matrix-lambda");
                final GFTupleEvaluationFrame prev1 = context.pushEvaluatedTuple(tuple1);
                // tuple2 is pushed last, so for a hierarchy present in both tuples the member of
                // tuple2 is the current one.
                final GFTupleEvaluationFrame prev2 = context.pushEvaluatedTuple(tuple2);
                try {
                    final OlapEntity entity = lambda.execute(context, evaluator);
                    // Non scalar results are turned into a value before being added.
                    final OlapScalarEntity value = entity instanceof OlapScalarEntity scalar ? scalar : entity.toValue(context, evaluator);
                    if (value.isMdxNull())
                        calc.addNull();
                    else
                        calc.addValue(context, value);
                } finally {
                    // Popped in reverse push order, back to the frame current before tuple1; in
                    // finally so an error leaves the stack as it was.
                    context.popEvaluatedTuple(prev2);
                    context.popEvaluatedTuple(prev1);
                }
            }
        }
        return calc.calculate();
    }
}
