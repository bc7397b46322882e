package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenerateApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Generate(set, lambda [, delimiter | ALL]).
 */
public class OlapGenerateApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenerateApplyLambdaNode> {

    public OlapGenerateApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFGenerateApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // Handed to the node so it knows which argument is the set applied to the lambda.
        final int setArgNb = 0;
        final GFNode set = instrs[setArgNb].buildGFTree(context, false);
        final GFNode lambda = instrs[1].buildGFTree(context, false);
        // The set and lambda are built unmarked; the delimiter or ALL option is marked because its
        // value is read.
        final GFNode option = instrs.length > 2 ? instrs[2].buildGFTree(context, true) : null;
        // Holds only the given nodes, so an omitted option gives two elements rather than a null
        // third slot.
        final GFNode[] args = option != null ? new GFNode[]{set, lambda, option} : new GFNode[]{set, lambda};
        return new GFGenerateApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, option);
    }
}
