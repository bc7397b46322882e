package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

/**
 * Apply-lambda node of Rank(tuple, set, lambda).
 */
public class GFRankApplyLambdaNode extends GFApplyLambdaNode {

    public GFRankApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set) {
        // The -1 limit means Rank applies no limit.
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
    }

    /**
     * Null when the tuple argument is the MDX null.
     */
    @Nullable
    public OlapTuple getTupleToRank(GFContext context, GFFunctionArgs args) {
        // The tuple is argument 0, read through the function arguments, not from the set or the
        // lambda.
        return args.toTuple(context, 0, true);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // Rank yields a number, so it takes the null entity dimensionality, as scalar function
        // calls do.
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }
}
