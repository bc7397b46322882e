package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFNonEmptyGeneralLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Apply-lambda node of the NON EMPTY like functions: the lambda is only evaluated for emptiness.
 */
public class GFNonEmptyApplyLambdaNode extends GFApplyLambdaNode {

    /**
     * The lambda may be null, and the limit is passed through as given, unlike the other
     * apply-lambda nodes, which pass -1.
     */
    public GFNonEmptyApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, @Nullable GFNode lambda, int setArgNb, GFNode set, int limit) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, limit);
    }

    @Override
    public boolean isForNonEmptyEvaluation() {
        // This tells consumers that only the emptiness of the lambda values matters.
        return true;
    }

    @Override
    public GFLambdaTupleEvaluator createLambdaTupleEvaluator(GFContext context, GFTupleEvaluator cache, double fastEstimatedSize) {
        // It uses the non empty evaluator, built from the request properties, the given evaluator
        // and the fast estimated size.
        return new GFNonEmptyGeneralLambdaTupleEvaluator(context.getRequestProperties(), cache, this, fastEstimatedSize);
    }
}
