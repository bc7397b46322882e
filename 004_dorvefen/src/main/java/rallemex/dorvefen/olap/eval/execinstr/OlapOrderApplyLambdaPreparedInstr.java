/*
 * Prepares an Order-style call over a set with a lambda and an optional third option argument,
 * producing a GFOrderApplyLambdaNode. The set is built first, and setupNodeFromSetDimensionality
 * may already return a finished node based on the set's tuple dimensionality. In that case that
 * node is returned, and the lambda and option are never built.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFOrderApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

public class OlapOrderApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFOrderApplyLambdaNode> {

    public OlapOrderApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] instrs, GFApplyLambdaCallbackFactory<GFOrderApplyLambdaNode> callbackFactory) {
        super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        int setArgNb = 0;
        GFNode set = instrs[0].buildGFTree(context, false);

        OlapTupleDimensionality setDimensionality = set.getTupleDimensionality();
        // A non-null result short-circuits the build, so the lambda and option instructions are
        // skipped entirely.
        GFNode node = setupNodeFromSetDimensionality(functionCallInstr, markedForValueEvaluation, setDimensionality);
        if (node != null)
            return node;

        GFNode lambda = instrs[1].buildGFTree(context, false);

        int optionArgNb = 2;
        // The option exists only when there are more than two instructions; with exactly two,
        // option is null and args is {set, lambda}.
        GFNode option = instrs.length > 2 ? instrs[2].buildGFTree(context, false) : null;

        GFNode args[];
        if (instrs.length > 2) {
            args = new GFNode[]{set, lambda, option};
        } else {
            args = new GFNode[]{set, lambda};
        }

        // optionArgNb stays 2 even when option is null, and the node receives both values.
        return new GFOrderApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, optionArgNb, option);
    }

}
