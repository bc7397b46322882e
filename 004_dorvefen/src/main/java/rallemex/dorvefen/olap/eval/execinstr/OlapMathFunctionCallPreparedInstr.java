package rallemex.dorvefen.olap.eval.execinstr;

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
