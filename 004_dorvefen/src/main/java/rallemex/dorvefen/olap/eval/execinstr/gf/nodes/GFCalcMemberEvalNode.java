package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;

/**
 * Root of the evaluation of the formula of a calculated member (seen as such by the debugger).
 */
public class GFCalcMemberEvalNode extends GFNode {
    private final OlapCalculatedMember calcMember;
    private final GFNode formula;

    public GFCalcMemberEvalNode(OlapCalculatedMember calcMember, GFNode formula) {
        // Always marked for value evaluation, whatever the formula node is.
        super(true);
        this.calcMember = calcMember;
        this.formula = formula;
    }

    public OlapCalculatedMember getCalcMember() {
        return calcMember;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return formula.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return formula.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // Non-empty behavior, location and drillthrough MDX all come from the formula; this node
        // adds only the calculated member for the debugger.
        return formula.nonEmptyBehavior(context);
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        formula.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Adds nothing to the value. It exists so that evaluation has a root node tied to the
        // calculated member.
        return formula.execute(context, evaluator);
    }

    @Override
    public String toStringForDebugger() {
        return calcMember.toStringForDebugger();
    }
}
