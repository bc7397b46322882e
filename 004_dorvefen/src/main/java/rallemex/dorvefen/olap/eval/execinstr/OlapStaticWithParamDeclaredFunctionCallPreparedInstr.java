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
import rallemex.dorvefen.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;

/**
 * Call of a static declared function with parameters: the arguments are evaluated in the calling
 * context, the body in a static context (no slicer, no current member); cached per arguments.
 */
public class OlapStaticWithParamDeclaredFunctionCallPreparedInstr extends OlapFunctionCallPreparedInstr {
    private final OlapStaticWithParamDeclaredFunction staticFunction;
    private final OlapPreparedInstrRef pBodyRef;
    @Nullable
    private final String cubeName;

    public OlapStaticWithParamDeclaredFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapStaticWithParamDeclaredFunction function, OlapPreparedInstr[] args, OlapPreparedInstrRef pBodyRef, boolean inSelect, @Nullable String cubeName) {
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
                // The arguments are the cache key, so they are evaluated in the caller's context
                // first; equal arguments reuse the earlier result without running the body.
                final OlapEntity[] params = evalArguments(gContext, evaluator);
                return staticFunction.computeIfAbsent(params, () -> {
                    final GFContext sContext = createStaticContext(gContext, cubeName);
                    // The body reads the arguments by index from the static context. The finally
                    // restores the previous ones even when the body throws, so later or outer
                    // evaluations never see these.
                    final OlapEntity[] prev = sContext.pushDeclaredFunctionArguments(params);
                    try {
                        return pBodyRef.get().eval(sContext, isMarkedForValueEvaluation());
                    } finally {
                        sContext.popDeclaredFunctionArguments(prev);
                    }
                });
            }
        };
    }
}
