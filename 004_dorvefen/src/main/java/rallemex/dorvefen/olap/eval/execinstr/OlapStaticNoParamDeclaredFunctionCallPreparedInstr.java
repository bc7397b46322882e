package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDeclaredFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;

/**
 * Call of a static declared function without parameter: its body is evaluated in a static context
 * (no slicer, no current member), once when cached.
 */
public class OlapStaticNoParamDeclaredFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
    private final OlapStaticNoParamDeclaredFunction staticFunction;
    private final OlapPreparedInstrRef pBodyRef;
    @Nullable
    private final String cubeName;

    public OlapStaticNoParamDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapStaticNoParamDeclaredFunction function, OlapPreparedInstr[] args, OlapPreparedInstrRef pBodyRef, boolean inSelect, @Nullable String cubeName) {
        super(functionCallInstr, functionCallArgInstrs, function, args);
        this.staticFunction = function;
        this.pBodyRef = pBodyRef;
        this.cubeName = cubeName;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        return new GFDeclaredFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, createArgsGFTree(context)) {
            @Override
            protected OlapEntity evaluate(GFContext gContext, GFTupleEvaluator evaluator) {
                // Cached on the function: only the first evaluation builds the static context and
                // runs the body, and later calls get that result whatever the calling context.
                return staticFunction.computeIfAbsent(() -> {
                    // The body sees the static context for the cube, not the caller's slicer or
                    // current members, so the single cached result fits every caller.
                    final GFContext sContext = createStaticContext(gContext, cubeName);
                    return pBodyRef.get().eval(sContext, isMarkedForValueEvaluation());
                });
            }
        };
    }
}
