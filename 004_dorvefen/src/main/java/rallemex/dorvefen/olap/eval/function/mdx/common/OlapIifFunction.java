package rallemex.dorvefen.olap.eval.function.mdx.common;

import rallemex.dorvefen.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFIifNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapEntityFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * IIF(condition, then, else): only the branch chosen by the condition is evaluated.
 */
public class OlapIifFunction extends OlapEntityFunction {
    public static final String NAME = "IIF";

    public OlapIifFunction() {
        // Three arguments: the condition, the then branch and the else branch.
        super(NAME, new OlapFunctionArgs(3));
    }

    @Override
    public boolean isPostFixed() {
        return false;
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs) {
            @Override
            public GFNode buildGFTree(GFNodeBuildContext bContext, boolean markedForValueEvaluation) {
                // The condition is always marked for value evaluation because its value picks the
                // branch. The branches take the caller's flag, so they are evaluated for value
                // only when the IIF result is.
                return new GFIifNode(markedForValueEvaluation, callInstr, pArgs[0].buildGFTree(bContext, true),
                        pArgs[1].buildGFTree(bContext, markedForValueEvaluation), pArgs[2].buildGFTree(bContext, markedForValueEvaluation));
            }
        };
    }
}
