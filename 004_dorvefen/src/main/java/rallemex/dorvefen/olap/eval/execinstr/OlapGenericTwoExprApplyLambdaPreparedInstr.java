/*
 * Prepares a three-argument apply-lambda call made of a set and two lambdas, producing one
 * GFGenericApplyLambdaNode per GF tree build. It mirrors
 * OlapGenericLinRegPointApplyLambdaPreparedInstr, except that no numeric argument comes before the
 * set, so the set sits at index 0.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapGenericTwoExprApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {
    /**
     * Passed unchanged to the node built in buildGFTree.
     */
    private final boolean canApplyFastCrossJoin;

    public OlapGenericTwoExprApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory, boolean canApplyFastCrossJoin) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);

        this.canApplyFastCrossJoin = canApplyFastCrossJoin;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Index of the set in the args array below; the node receives both this index and the set
        // node itself.
        int setArgNb = 0;
        GFNode set = instrs[0].buildGFTree(context, false);
        // The two lambdas come from instruction positions 1 and 2.
        GFNode lambda1 = getLambda(context, 1);
        GFNode lambda2 = getLambda(context, 2);
        GFNode[] args = { set, lambda1, lambda2 };
        return new GFGenericApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda1, lambda2, setArgNb, set, canApplyFastCrossJoin);
    }

}
