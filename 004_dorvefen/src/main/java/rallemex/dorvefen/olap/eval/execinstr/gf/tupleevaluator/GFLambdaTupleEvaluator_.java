package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import java.util.ArrayList;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import java.util.List;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Fills in the values of the registered lambda tuples of a fast lambda for each tuple of the set;
 * the tuples not depending on the set tuples are evaluated once per set.
 */
public class GFLambdaTupleEvaluator_ {
    private final GFLambdaContext lambdaContext;
    private final GFTupleEvaluator evaluator;
    private final List<GFLambdaTuple> tuples = new ArrayList<>();
    /**
     * False until the first tuple of the current set is done; until then every registered tuple is
     * evaluated, constant or not.
     */
    private boolean constantsEvaluated;

    public GFLambdaTupleEvaluator_(GFLambdaContext lambdaContext, GFTupleEvaluator evaluator) {
        this.lambdaContext = lambdaContext;
        this.evaluator = evaluator;
    }

    public GFLambdaTuple registerLambdaTuple(GFTupleNode lambdaTuple) {
        final GFLambdaTuple tuple = new GFLambdaTuple(lambdaTuple);
        tuples.add(tuple);
        return tuple;
    }

    /**
     * Starts a new set: the constant tuples are evaluated again with the first tuple.
     */
    public void evaluateConstantTuples() {
        // Must be called before each set, or the constant tuples keep the values of the previous
        // set.
        constantsEvaluated = false;
    }

    public void evaluateTuples(int iTupleOrdinal, OlapTuple iTuple) {
        final GFContext context = lambdaContext.getEvalContext();
        // Pushed so that the registered tuples are completed with the members of the iterated
        // tuple.
        final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(iTuple);
        try {
            for (GFLambdaTuple tuple : tuples) {
                // After the first tuple of the set, constant tuples keep the value computed for
                // it.
                if (constantsEvaluated && tuple.isConstant(iTuple))
                    continue;
                final GFLambdaTupleLogic logic = tuple.logic();
                logic.setValue(evaluator.getValue(context, logic.tuple()));
            }
            // Set only once every tuple is evaluated; an exception leaves it false, so the next
            // call evaluates all of them again.
            constantsEvaluated = true;
        } finally {
            context.popEvaluatedTuple(prev);
        }
    }
}
