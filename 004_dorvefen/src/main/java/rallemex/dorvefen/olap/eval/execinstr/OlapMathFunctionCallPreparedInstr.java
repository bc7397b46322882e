package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Prepared call of a function working on the values of its arguments (scalar functions whose
 * node evaluates itself, see GFMathFunctionCallNode).
 */
public abstract class OlapMathFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {

    protected OlapMathFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    public abstract GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation);
}
