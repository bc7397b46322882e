package rallemex.dorvefen.olap.eval.tuple;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.function.Consumer;

/**
 * Prepared form of a tuple whose items are not all resolved at prepare time (CurrentMember,
 * Parent...): the tuple is built from its evaluated items on each evaluation.
 */
public class OlapTupleOrParenPreparedInstr extends OlapPreparedInstr<OlapTupleOrParenInstr> {
    private final OlapPreparedInstr[] items;

    public OlapTupleOrParenPreparedInstr(OlapTupleOrParenInstr instr, OlapPreparedInstr[] items) {
        super(instr);
        this.items = items;
    }

    @Override
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        GFNode[] nItems = new GFNode[items.length];
        for (int ii = 0; ii < items.length; ii++) {
            // Items are built without value evaluation, since the tuple needs their members and
            // not their cell values.
            nItems[ii] = items[ii].buildGFTree(context, false);
        }
        return new TupleNode(markedForValueEvaluation, instr, nItems);
    }

    /**
     * The tuple of the members (or tuples) the items evaluate to, MDX null when one is null; its
     * value when marked for value evaluation.
     */
    private static class TupleNode extends GFNode {
        private final OlapTupleOrParenInstr instr;
        private final GFNode[] items;

        TupleNode(boolean markedForValueEvaluation, OlapTupleOrParenInstr instr, GFNode[] items) {
            super(markedForValueEvaluation);
            this.instr = instr;
            this.items = items;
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
            // This node first, then each item's subtree in order.
            super.forEachNode(consumer);
            for (GFNode item : items) {
                item.forEachNode(consumer);
            }
        }

        @Override
        protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
            OlapEntity tuple = evaluateTuple(context, evaluator);
            // Only the whole tuple is turned into a value; for example ([A].[x], [B].[y]) yields
            // the cell of that combined tuple.
            return isMarkedForValueEvaluation() ? tuple.toValue(context, evaluator) : tuple;
        }

        private OlapEntity evaluateTuple(GFContext context, GFTupleEvaluator evaluator) {
            OlapTuple[] tuples = new OlapTuple[items.length];
            for (int ii = 0; ii < items.length; ii++) {
                OlapEntity entity = items[ii].execute(context, evaluator);
                // One MDX null item makes the whole tuple null, and the remaining items are not
                // evaluated.
                if (entity.isMdxNull()) {
                    return OlapNullEntity.INSTANCE;
                }
                // An item that cannot become a tuple, such as a number or a string, is a type
                // mismatch reported against the expected member.
                if (!entity.isToTupleApplicable(context)) {
                    return (OlapEntity) onTypeMismatchError(context, "member", entity.getFriendlyTypeName());
                }
                // An item may itself be a tuple, which is why item tuples are combined rather than
                // single members.
                tuples[ii] = entity.toTuple(context);
            }
            // The item tuples are combined using the context's dimensionality cache.
            return OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, tuples);
        }

        @Override
        public String toStringForDebugger() {
            return instr.toStringForDebugger();
        }
    }
}
