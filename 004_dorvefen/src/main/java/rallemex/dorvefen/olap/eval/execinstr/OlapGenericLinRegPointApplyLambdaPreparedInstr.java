/*
 * Prepares a four-argument apply-lambda call made of a numeric argument, a set and two lambdas,
 * and turns it into one GFGenericApplyLambdaNode each time the GF tree is built. The set position
 * and the fast-cross-join flag given at construction are handed through to that node unchanged.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapGenericLinRegPointApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {
    /**
     * Fixed at construction; this class only passes it on to the node built in buildGFTree.
     */
    private final boolean canApplyFastCrossJoin;

    public OlapGenericLinRegPointApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory, boolean canApplyFastCrossJoin) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);

        this.canApplyFastCrossJoin = canApplyFastCrossJoin;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // the set is the second argument, after the numeric one
        int setArgNb = 1;
        // Only the numeric argument is built marked for value evaluation; the set on the next line
        // is built with false.
        GFNode numeric = instrs[0].buildGFTree(context, true);
        GFNode set = instrs[1].buildGFTree(context, false);
        GFNode lambda1 = getLambda(context, 2);
        GFNode lambda2 = getLambda(context, 3);
        // The order is numeric, set, lambda1, lambda2, so setArgNb 1 must match the set's index in
        // this array.
        GFNode[] args = { numeric, set, lambda1, lambda2 };
        return new GFGenericApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda1, lambda2, setArgNb, set, canApplyFastCrossJoin);
    }

}
