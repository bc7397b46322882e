/*
 * Prepares a top-like call that takes a set, a limit and a lambda, producing a
 * GFTopLikeApplyLambdaNode. As in the order variant, setupNodeFromSetDimensionality may return a
 * finished node based on the set's dimensionality, and then the limit and lambda are never built.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapTopLikeApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFTopLikeApplyLambdaNode> {

    public OlapTopLikeApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFTopLikeApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        int setArgNb = 0;
        GFNode set = instrs[0].buildGFTree(context, false);

        OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();
        GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
        if (node != null)
            return node;

        int limitArgNb = 1;
        // The limit is the only argument built marked for value evaluation; the set and the lambda
        // are built with false.
        GFNode limit = instrs[1].buildGFTree(context, true);

        GFNode lambda = instrs[2].buildGFTree(context, false);
        GFNode[] args = { set, limit, lambda };
        // Both the index and the node are passed for the set (0) and for the limit (1), matching
        // their slots in args.
        return new GFTopLikeApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, limitArgNb, limit);
    }

}
