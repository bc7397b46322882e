package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;

/**
 * Apply-lambda node of TopCount(set, limit, lambda) like functions.
 */
public class GFTopLikeApplyLambdaNode extends GFApplyLambdaNode {
    /**
     * Position of the limit among the function arguments, read again on each evaluation.
     */
    private final int limitArgNb;

    public GFTopLikeApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set, int limitArgNb, GFNode limit) {
        // The base constructor gets -1 as its last argument; the limit position is held by this
        // class instead.
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
        this.limitArgNb = limitArgNb;
    }

    /**
     * The count, percent or sum bounding the result.
     */
    public OlapNumericEntity getLimit(GFContext context, GFFunctionArgs args) {
        // Converted on each call, so the limit follows the context it is evaluated in.
        return args.toNumeric(context, limitArgNb);
    }
}
