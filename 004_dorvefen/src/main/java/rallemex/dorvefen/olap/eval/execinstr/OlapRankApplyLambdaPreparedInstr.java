package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFRankApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Rank(tuple, set, lambda): the lambda is applied to the set to rank the tuple.
 */
public class OlapRankApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFRankApplyLambdaNode> {

    public OlapRankApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFRankApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Three instrs are required, in the order tuple, set, lambda, and all three are read
        // unconditionally.
        final GFNode tuple = instrs[0].buildGFTree(context, false);
        // Tells the node that the set is the second argument, after the tuple.
        final int setArgNb = 1;
        final GFNode set = instrs[setArgNb].buildGFTree(context, false);
        final GFNode lambda = instrs[2].buildGFTree(context, false);
        final GFNode[] args = {tuple, set, lambda};
        return new GFRankApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set);
    }
}
