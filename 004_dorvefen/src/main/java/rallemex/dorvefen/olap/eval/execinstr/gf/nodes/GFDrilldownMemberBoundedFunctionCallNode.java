package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFDrilldownMemberBoundedFunctionCallExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Node of the DrilldownMemberTop/Bottom like functions.
 */
public class GFDrilldownMemberBoundedFunctionCallNode extends GFFunctionCallNode<OlapFunction> {

    public GFDrilldownMemberBoundedFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args);
    }

    @Override
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        // Each evaluation gets a new drilldown-specific executor instead of the generic one.
        return new GFDrilldownMemberBoundedFunctionCallExecutor(funArgs, this);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // The result takes the dimensionality of the first argument. With no arguments, or a null
        // first slot, it is unknown (null).
        return args.length > 0 && args[0] != null ? args[0].getTupleDimensionality() : null;
    }
}
