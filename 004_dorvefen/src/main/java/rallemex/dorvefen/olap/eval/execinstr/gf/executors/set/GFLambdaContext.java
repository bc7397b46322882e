/*
 * Holds the state shared by every lambda built for one application over a set: the evaluation
 * context, the function arguments, the lambda node, one callback created from that node, the set
 * and its tuple dimensionality. The tuple evaluator passed in is wrapped in a
 * GFLambdaTupleEvaluator_ bound to this context. setupFT asks the node to build the lambda tree
 * for this context. registerLambdaTuple, evaluateConstantTuples and evaluateTuples hand their work
 * to that wrapper, so tuple registration and evaluation go through one object.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator_;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import org.jetbrains.annotations.Nullable;

public class GFLambdaContext {

    private final GFContext context;
    private final GFFunctionArgs funArgs;
    private final GFApplyLambdaNode lambdaNode;
    private final GFApplyLambdaCallback callback;
    private final OlapTupleSet set;
    private final OlapTupleDimensionality setDimensionality;

    private final GFLambdaTupleEvaluator_ evaluator;

    public GFLambdaContext(
        GFContext context, GFTupleEvaluator evaluator, GFFunctionArgs funArgs,
        GFApplyLambdaNode lambdaNode, OlapTupleSet set
    ) {
        this.context = context;

        // The wrapper receives this context while funArgs, lambdaNode, callback and set are still
        // unassigned.
        this.evaluator = new GFLambdaTupleEvaluator_(this, evaluator);

        this.funArgs = funArgs;
        this.lambdaNode = lambdaNode;
        // The callback is created once here, and every lambda reaching it through getCallback
        // shares this single instance.
        this.callback = lambdaNode.createCallback();
        this.set = set;
        // The dimensionality is read once, when the context is built.
        this.setDimensionality = set.getTupleDimensionality();
    }

    /**
     * The result may be null, as the annotation states, so callers must check it before using the
     * lambda tree.
     */
    @Nullable
    public GFLambda setupFT() {
        return lambdaNode.asFT(this);
    }

    public GFContext getEvalContext() {
        return context;
    }

    public GFFunctionArgs getFunArgs() {
        return funArgs;
    }

    public GFApplyLambdaNode getLambdaNode() {
        return lambdaNode;
    }

    public GFApplyLambdaCallback getCallback() {
        return callback;
    }

    public OlapTupleSet getSet() {
        return set;
    }

    public OlapTupleDimensionality getSetDimensionality() {
        return setDimensionality;
    }

    public GFLambdaTuple registerLambdaTuple(GFTupleNode lambdaTuple) {
        return evaluator.registerLambdaTuple(lambdaTuple);
    }

    public void evaluateConstantTuples() {
        evaluator.evaluateConstantTuples();
    }

    /**
     * iTupleOrdinal and iTuple go straight to the wrapper evaluator; GFLambda.evaluate calls this
     * before computing each value.
     */
    public void evaluateTuples(int iTupleOrdinal, OlapTuple iTuple) {
        evaluator.evaluateTuples(iTupleOrdinal, iTuple);
    }
}
