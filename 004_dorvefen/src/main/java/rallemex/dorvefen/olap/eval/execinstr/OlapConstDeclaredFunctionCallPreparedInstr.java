package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDeclaredFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.mdx.OlapConstDeclaredFunction;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * Call of a declared constant function (no parameter): its body is evaluated, once when cached.
 */
public class OlapConstDeclaredFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
    private final OlapConstDeclaredFunction constFunction;
    /**
     * Read at evaluation time, not at tree build, so a call prepared inside its own body still
     * finds the body once it is set.
     */
    private final OlapPreparedInstrRef pBodyRef;

    public OlapConstDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapConstDeclaredFunction function, OlapPreparedInstr[] args, OlapPreparedInstrRef pBodyRef) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
        this.constFunction = function;
        this.pBodyRef = pBodyRef;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        return new GFDeclaredFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, createArgsGFTree(context)) {
            @Override
            protected OlapEntity evaluate(GFContext gContext, GFTupleEvaluator evaluator) {
                // The result is cached on the function: later calls get the first result whatever
                // their current tuples, so the body must not depend on them.
                return constFunction.computeIfAbsent(() -> pBodyRef.get().eval(gContext, isMarkedForValueEvaluation()));
            }
        };
    }
}
