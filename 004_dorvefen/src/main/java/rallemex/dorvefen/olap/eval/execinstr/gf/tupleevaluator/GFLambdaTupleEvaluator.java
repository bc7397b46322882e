package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Evaluates the lambda of an apply-lambda node for each tuple of its set and hands the result to
 * the callback. Values of tuples are computed by the evaluator of the calling expression.
 */
public abstract class GFLambdaTupleEvaluator extends GFTupleEvaluator {
    protected final OlapProperties properties;
    /**
     * Evaluator of the calling expression; values, calculated members and facts are all delegated
     * to it.
     */
    protected final GFTupleEvaluator other;
    protected final GFApplyLambdaNode lambdaNode;
    protected final double fastEstimatedSize;

    protected GFLambdaTupleEvaluator(OlapProperties properties, GFTupleEvaluator other, GFApplyLambdaNode lambdaNode, double fastEstimatedSize) {
        this.properties = properties;
        this.other = other;
        this.lambdaNode = lambdaNode;
        this.fastEstimatedSize = fastEstimatedSize;
    }

    @Override
    public OlapScalarEntity getValue(GFContext context, OlapTuple tuple) {
        return other.getValue(context, tuple);
    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return other.isAcceptingParallelLambdaProcessing();
    }

    @Override
    protected OlapScalarEntity evalCalculatedMember(GFContext context, OlapCalculatedMember calcMember, OlapTuple evalTuple) {
        return other.evalCalculatedMember(context, calcMember, evalTuple);
    }

    @Override
    protected OlapScalarEntity evalFactsTuple(GFContext context, OlapTuple evalTuple) {
        return other.evalFactsTuple(context, evalTuple);
    }

    /**
     * Evaluates the lambda with iTuple as current tuple; res (when given) receives the result.
     */
    public void evaluate(GFContext context,
                         GFMiniTupleEvaluator miniTupleEvaluator,
                         @Nullable OlapEntity[] res,
                         @Nullable OlapTupleSet set,
                         OlapTuple iTuple,
                         int iTupleOrdinal,
                         GFApplyLambdaCallback callback) {
        final OlapEntity value;
        // The iterated tuple is current for both the callback and the lambda, and is popped even
        // when either throws, so the frame stack is left as found.
        final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(iTuple);
        try {
            callback.onBeforeLambdaExecution(context, iTuple);
            value = evalLambda(context, miniTupleEvaluator);
        } finally {
            context.popEvaluatedTuple(prev);
        }

        // Gives the caller the raw value, before it is classified below.
        if (res != null)
            res[0] = value;

        // Emptiness is checked first, so an empty scalar reaches onEmptyValue, not onScalarValue.
        if (value.isMdxNull())
            callback.onEmptyValue(context, iTupleOrdinal, iTuple);
        else if (value instanceof OlapScalarEntity scalar)
            callback.onScalarValue(context, iTupleOrdinal, iTuple, scalar);
        else
            callback.onNonScalarValue(context, iTupleOrdinal, iTuple, value);
    }

    /**
     * The lambda value for a tuple not necessarily in the set (e.g. the tuple to rank).
     */
    public OlapScalarEntity evaluateAsScalar(GFContext context,
                                             GFMiniTupleEvaluator miniTupleEvaluator,
                                             OlapTupleSet set,
                                             OlapTuple tuple,
                                             int iTupleOrdinal) {
        // Unlike evaluate, no callback is called and a non-scalar result is always converted with
        // toValue.
        final GFTupleEvaluationFrame prev = context.pushEvaluatedTuple(tuple);
        try {
            final OlapEntity value = evalLambda(context, miniTupleEvaluator);
            if (value instanceof OlapScalarEntity scalar)
                return scalar;
            return value.toValue(context, miniTupleEvaluator);
        } finally {
            context.popEvaluatedTuple(prev);
        }
    }

    /**
     * Drops the calculated member cell properties recorded while the lambda was evaluated.
     */
    public void onFinally(GFContext context) {
        context.setCalcMemberCellPropertyValues(null);
    }

    /**
     * Called with the iterated tuple already pushed as current tuple.
     */
    protected abstract OlapEntity evalLambda(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator);
}
