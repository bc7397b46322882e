package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Tuple evaluator used while a lambda is applied to the tuples of a set: the values computed for
 * the tuples of one root calculated member evaluation are kept in a small cache.
 */
public class GFMiniTupleEvaluator extends GFTupleEvaluator {
    private final GFLambdaTupleEvaluator lambdaTupleEvaluator;
    private final GFMiniTupleEvaluatorCache cache = new GFMiniTupleEvaluatorCache();

    public GFMiniTupleEvaluator(GFApplyLambdaNode lambdaNode, GFLambdaTupleEvaluator lambdaTupleEvaluator) {
        this.lambdaTupleEvaluator = lambdaTupleEvaluator;
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return lambdaTupleEvaluator.isAcceptingParallelLambdaProcessing();
    }

    /**
     * Cleared both at start and at end, so no value outlives one root calculated member
     * evaluation.
     */
    public void onRootCalcMemberEvalStarted(GFContext context) {
        cache.clear();
    }

    public void onRootCalcMemberEvalCompleted(GFContext context) {
        cache.clear();
    }

    /**
     * The value used to decide whether the tuple is empty (NON EMPTY like functions).
     */
    public OlapScalarEntity getValueForNonEmpty(GFContext context, OlapTuple tuple) {
        return doGetValue(context, tuple, true);
    }

    @Override
    public OlapScalarEntity getValue(GFContext context, OlapTuple tuple) {
        return doGetValue(context, tuple, false);
    }

    /**
     * Calculated values are cached by tuple alone, facts values also by noEmptyEvaluation, so the
     * value for the non-empty test and the plain value of a tuple are kept apart.
     */
    private OlapScalarEntity doGetValue(GFContext context, OlapTuple tuple, boolean noEmptyEvaluation) {
        final OlapTuple evalTuple = completeTuple(context, tuple);
        final OlapCalculatedMember calcMember = lookupCalculatedMember(evalTuple);
        if (calcMember != null) {
            final OlapScalarEntity cached = cache.getCalcValue(evalTuple);
            if (cached != null)
                return cached;
            // Goes through the lambda evaluator to the evaluator of the calling expression, whose
            // own caching still applies below this cache.
            final OlapScalarEntity value = lambdaTupleEvaluator.evalCalculatedMember(context, calcMember, evalTuple);
            cache.putCalcValue(evalTuple, value);
            return value;
        }
        final OlapScalarEntity cached = cache.getFactsValue(noEmptyEvaluation, evalTuple);
        if (cached != null)
            return cached;
        final OlapScalarEntity value = lambdaTupleEvaluator.evalFactsTuple(context, evalTuple);
        cache.putFactsValue(noEmptyEvaluation, evalTuple, value);
        return value;
    }
}
