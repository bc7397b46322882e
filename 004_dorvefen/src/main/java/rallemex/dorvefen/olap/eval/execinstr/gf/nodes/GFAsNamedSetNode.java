package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.select.OlapAsNamedSetInstr;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Node of "set AS name": the set is evaluated once and the references to the name (same node)
 * get the same set until the enclosing lambda iteration is done.
 */
public class GFAsNamedSetNode extends GFNode {
    private final OlapAsNamedSetInstr instr;
    private final String name;
    private final GFNode formula;

    public GFAsNamedSetNode(boolean markedForValueEvaluation, OlapAsNamedSetInstr instr, String name, GFNode formula) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.name = name;
        this.formula = formula;
    }

    public String getName() {
        return name;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return instr.getMdxForDrillthrough();
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return formula.getTupleDimensionality();
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        formula.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The cache key is this node, so every reference sharing the node reuses the set from the
        // first evaluation.
        final OlapTupleSet<? extends OlapTuple> known = context.lookupAsNamedSet(this);
        if (known != null)
            return known;

        final OlapEntity entity = formula.execute(context, evaluator);
        // A result that is not a set is reported as "set(name)", for example "set(Top)" for a set
        // named Top.
        if (!entity.isToSetApplicable(context))
            return (OlapEntity) onTypeMismatchError(context, "set(" + name + ")", entity.getFriendlyTypeName());
        // The set is stored as a tuple list, so later references read the stored list instead of
        // evaluating the formula again.
        final OlapTupleSet<? extends OlapTuple> set = entity.toSet(context).asTupleList();
        // Stored only after a successful conversion; a failed evaluation is retried on the next
        // reference.
        context.addAsNamedSet(this, set);
        return set;
    }

    @Override
    public String toStringForDebugger() {
        return "AS " + name;
    }
}
