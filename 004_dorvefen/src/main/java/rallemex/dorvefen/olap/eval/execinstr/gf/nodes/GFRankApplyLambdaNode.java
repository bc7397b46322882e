package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

/**
 * Apply-lambda node of Rank(tuple, set, lambda).
 */
public class GFRankApplyLambdaNode extends GFApplyLambdaNode {

    public GFRankApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
    }

    /**
     * Null when the tuple argument is the MDX null.
     */
    @Nullable
    public OlapTuple getTupleToRank(GFContext context, GFFunctionArgs args) {
        return args.toTuple(context, 0, true);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }
}
