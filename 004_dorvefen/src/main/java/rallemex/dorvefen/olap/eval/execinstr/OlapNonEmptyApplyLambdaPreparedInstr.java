/*
 * Prepares a call whose first argument is a set and whose second is a lambda that may be absent,
 * together with a limit. It produces a GFNonEmptyApplyLambdaNode. The set is always built first,
 * and the remaining arguments are built only when a lambda is present.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapNonEmptyApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFNonEmptyApplyLambdaNode> {

    /**
     * Fixed at construction and passed as-is to the node.
     */
    private final int limit;

    public OlapNonEmptyApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFNonEmptyApplyLambdaNode> callbackFactory, int limit) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);

        this.limit = limit;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        int setArgNb = 0;
        GFNode set = instrs[0].buildGFTree(context, false);

        GFNode lambda = getLambda(context, 1);
        // Sized to all instructions, so when getLambda returns null every slot after index 0 stays
        // null; for example, with three instructions and no lambda, args is {set, null, null}.
        GFNode[] args = new GFNode[instrs.length];
        args[0] = set;
        if (lambda != null) {
            args[1] = lambda;
            // Arguments after the lambda are built without value evaluation, each kept at its own
            // instruction index.
            for (int i = 2; i < instrs.length; i++)
                args[i] = instrs[i].buildGFTree(context, false);
        }

        return new GFNonEmptyApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, limit);
    }
}
