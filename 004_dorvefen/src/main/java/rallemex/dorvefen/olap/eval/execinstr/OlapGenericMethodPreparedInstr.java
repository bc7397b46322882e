package rallemex.dorvefen.olap.eval.execinstr;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.method.OlapGenericObjectMethodHelper;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

/**
 * Prepared call of a method (e.g. a Java method of a module), evaluated by its helper from the
 * values of the arguments.
 */
public class OlapGenericMethodPreparedInstr extends OlapPreparedInstr<OlapInstr> {
    private final OlapGenericObjectMethodHelper helper;
    @Nullable
    private final OlapPreparedInstr object;
    private final OlapPreparedInstr[] args;

    public OlapGenericMethodPreparedInstr(OlapInstr instr, OlapGenericObjectMethodHelper helper, @Nullable OlapPreparedInstr object, OlapPreparedInstr[] args) {
        super(instr);
        this.helper = helper;
        this.object = object;
        this.args = args;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        // One extra slot for the target object, placed first; for an object and two arguments
        // there are 3 slots with the object at 0.
        final GFNode[] gfArgs = new GFNode[args.length + (object != null ? 1 : 0)];
        int pos = 0;
        if (object != null)
            gfArgs[pos++] = object.buildGFTree(context, false);
        for (OlapPreparedInstr arg : args)
            gfArgs[pos++] = arg.buildGFTree(context, true);
        // The argument nodes are handed to the helper, not kept by the node; execution and
        // traversal reach them only through the helper.
        helper.addGFNodes(gfArgs);
        return new GFMethodNode(markedForValueEvaluation, instr, helper);
    }

    /**
     * Node taking its location and drillthrough MDX from the instruction and everything else from
     * the helper.
     */
    static class GFMethodNode extends GFNode {
        private final OlapInstr instr;
        private final OlapGenericObjectMethodHelper helper;

        GFMethodNode(boolean markedForValueEvaluation, OlapInstr instr, OlapGenericObjectMethodHelper helper) {
            super(markedForValueEvaluation);
            this.instr = instr;
            this.helper = helper;
        }

        @Override
        public OlapInstrLocationRange getLocationRange() {
            return instr.getLocationRange();
        }

        @Override
        public String getMdxForDrillthrough() {
            return instr.getMdxForDrillthrough();
        }

        @Override
        public void forEachNode(Consumer<GFNode> consumer) {
            super.forEachNode(consumer);
            // The argument nodes live in the helper, so the traversal must go through it to reach
            // them.
            helper.forEachNode(consumer, true);
        }

        @Override
        protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
            return helper.execute(context, evaluator);
        }

        @Override
        public String toStringForDebugger() {
            return helper.toStringForDebugger();
        }
    }
}
