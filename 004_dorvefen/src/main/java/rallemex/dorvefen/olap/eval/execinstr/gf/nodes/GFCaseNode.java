package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;

/**
 * CASE node: with an input the first WHEN value equal to it is chosen (simple case), without the
 * first true WHEN condition (searched case); ELSE (or null) otherwise.
 */
public class GFCaseNode extends GFConditionalNode {
    /**
     * One WHEN ... THEN ... clause.
     */
    public static class WhenThen {
        public final GFNode when;
        public final GFNode then;

        public WhenThen(GFNode when, GFNode then) {
            this.when = when;
            this.then = then;
        }
    }

    private final OlapInstr instr;
    @Nullable
    private final GFNode caseInput;
    private final WhenThen[] whenThens;
    @Nullable
    private final GFNode caseElse;

    public GFCaseNode(boolean markedForValueEvaluation, OlapInstr instr, @Nullable GFNode caseInput, WhenThen[] whenThens, @Nullable GFNode caseElse) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.caseInput = caseInput;
        this.whenThens = whenThens;
        this.caseElse = caseElse;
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
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // The non-empty behavior mirrors the two CASE forms: switch when there is an input, search
        // otherwise.
        if (caseInput != null)
            return S_NonEmptyBehaviorOperator.switchCase(context, caseInput, whenThens, caseElse);
        return S_NonEmptyBehaviorOperator.searchCase(context, whenThens, caseElse);
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        if (caseInput != null)
            caseInput.forEachNode(consumer);
        for (WhenThen whenThen : whenThens) {
            whenThen.when.forEachNode(consumer);
            whenThen.then.forEachNode(consumer);
        }
        if (caseElse != null)
            caseElse.forEachNode(consumer);
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        if (caseInput != null) {
            // The input is evaluated once. WHEN values are evaluated in order, and the loop stops
            // at the first match, so later WHENs are never evaluated.
            final OlapScalarEntity input = toValue(context, evaluator, caseInput.execute(context, evaluator));
            for (WhenThen whenThen : whenThens) {
                final OlapScalarEntity when = toValue(context, evaluator, whenThen.when.execute(context, evaluator));
                // An MDX null input never matches anything, not even a null WHEN value, and falls
                // through to ELSE.
                if (!input.isMdxNull() && input.equals(when))
                    return whenThen.then.execute(context, evaluator);
            }
        } else {
            for (WhenThen whenThen : whenThens) {
                // WHEN conditions are evaluated in order up to the first true one.
                if (evalCondition(context, evaluator, whenThen.when))
                    return whenThen.then.execute(context, evaluator);
            }
        }
        // No match and no ELSE gives the MDX null entity.
        return caseElse != null ? caseElse.execute(context, evaluator) : OlapNullEntity.INSTANCE;
    }

    private static OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator, OlapEntity entity) {
        // Non-scalars are converted without an applicability check, unlike GFFunctionArgs.toValue.
        return entity instanceof OlapScalarEntity scalar ? scalar : entity.toValue(context, evaluator);
    }

    @Override
    public String toStringForDebugger() {
        return "CASE";
    }
}
