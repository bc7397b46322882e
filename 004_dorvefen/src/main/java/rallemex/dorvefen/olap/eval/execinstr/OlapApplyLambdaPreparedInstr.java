package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

/**
 * Prepared call of a function applying a lambda to the tuples of a set; the subclasses build the
 * node of their function from the prepared arguments (instrs).
 */
public abstract class OlapApplyLambdaPreparedInstr<NODE extends GFApplyLambdaNode> extends OlapPreparedInstr<OlapFunctionCallInstr> {
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapFunction function;
    protected final OlapPreparedInstr[] instrs;
    protected final GFApplyLambdaCallbackFactory<NODE> callbackFactory;

    protected OlapApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                           OlapInstr[] functionCallArgInstrs,
                                           OlapFunction function,
                                           OlapPreparedInstr[] instrs,
                                           GFApplyLambdaCallbackFactory<NODE> callbackFactory) {
        super(functionCallInstr);
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.instrs = instrs;
        this.callbackFactory = callbackFactory;
    }

    @Override
    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        // Scalar-ness comes from the function alone; neither the arguments nor the type context
        // change it.
        return function.isScalar();
    }

    /**
     * The lambda tree of the argument, null when the argument is not given.
     */
    @Nullable
    protected GFNode getLambda(GFNodeBuildContext context, int argNb) {
        // An index past the end and a null slot both mean an omitted optional argument, so callers
        // must handle a null lambda.
        if (argNb >= instrs.length || instrs[argNb] == null)
            return null;
        // Built unmarked for value evaluation, as the set and lambda arguments of the subclasses
        // are.
        return instrs[argNb].buildGFTree(context, false);
    }

    /**
     * A set argument known to be the MDX null gives an empty set without applying the lambda;
     * null when the node of the function is needed.
     */
    @Nullable
    protected GFNode setupNodeFromSetDimensionality(OlapFunctionCallInstr functionCallInstr,
                                                    boolean markedForValueEvaluation,
                                                    @Nullable OlapTupleDimensionality setDimensionality) {
        // Only a known dimensionality equal to that of the null entity takes this path; a null
        // dimensionality always falls back to the function node.
        if (setDimensionality != null && setDimensionality.equals(OlapTupleDimensionalityFactory.createForNullEntity()))
            return new GFLiteralNode(markedForValueEvaluation, functionCallInstr, OlapSetFactory.empty());
        return null;
    }
}
