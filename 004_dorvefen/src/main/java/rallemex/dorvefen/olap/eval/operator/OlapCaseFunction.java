package rallemex.dorvefen.olap.eval.operator;

import rallemex.dorvefen.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapEntityFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * CASE as compiled: the arguments are the input value (missing for the searched form), then the
 * WHEN and THEN expressions of each clause, then the ELSE expression if any (hence an even count
 * with ELSE, odd without).
 */
public class OlapCaseFunction extends OlapEntityFunction {
    public static final String NAME = "CASE";

    public OlapCaseFunction() {
        // At least 3 arguments are required: the input slot plus one WHEN/THEN pair.
        super(NAME, new OlapFunctionArgs(3, Integer.MAX_VALUE));
    }

    @Override
    public boolean isPostFixed() {
        return false;
    }

    @Override
    public String getMdxGroupName() {
        return "Operator";
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs) {
            @Override
            public GFNode buildGFTree(GFNodeBuildContext bContext, boolean markedForValueEvaluation) {
                // pArgs[0] is null for the searched form, CASE WHEN ...
                GFNode input = pArgs[0] != null ? pArgs[0].buildGFTree(bContext, true) : null;
                // An even count means an ELSE is present: 4 is input, WHEN, THEN, ELSE.
                boolean withElse = pArgs.length % 2 == 0;
                // Rounding down drops the ELSE slot: 5 arguments give 2 clauses, and 4 give 1.
                GFCaseNode.WhenThen[] whenThens = new GFCaseNode.WhenThen[(pArgs.length - 1) / 2];
                for (int ii = 0; ii < whenThens.length; ii++) {
                    // WHEN values are always built for evaluation. THEN inherits the caller's flag
                    // because it becomes the result.
                    whenThens[ii] = new GFCaseNode.WhenThen(pArgs[1 + 2 * ii].buildGFTree(bContext, true), pArgs[2 + 2 * ii].buildGFTree(bContext, markedForValueEvaluation));
                }
                GFNode caseElse = withElse ? pArgs[pArgs.length - 1].buildGFTree(bContext, markedForValueEvaluation) : null;
                return new GFCaseNode(markedForValueEvaluation, callInstr, input, whenThens, caseElse);
            }
        };
    }
}
