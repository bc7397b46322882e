package rallemex.dorvefen.olap.eval.execinstr;

/**
 * Generate(set, lambda [, delimiter | ALL]).
 */
public class OlapGenerateApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenerateApplyLambdaNode> {

    public OlapGenerateApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFGenerateApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        final int setArgNb = 0;
        final GFNode set = instrs[setArgNb].buildGFTree(context, false);
        final GFNode lambda = instrs[1].buildGFTree(context, false);
        final GFNode option = instrs.length > 2 ? instrs[2].buildGFTree(context, true) : null;
        final GFNode[] args = option != null ? new GFNode[]{set, lambda, option} : new GFNode[]{set, lambda};
        return new GFGenerateApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, option);
    }
}
