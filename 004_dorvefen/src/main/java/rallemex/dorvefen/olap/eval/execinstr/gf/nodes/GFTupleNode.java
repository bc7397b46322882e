package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFTupleValueLambda;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;

/**
 * Node holding a tuple resolved at prepare time; evaluated to its value when marked for value
 * evaluation.
 */
public class GFTupleNode extends GFNode {
    @Nullable
    private final OlapInstr instr;
    private final OlapTuple tuple;

    public GFTupleNode(boolean markedForValueEvaluation, @Nullable OlapInstr instr, OlapTuple tuple) {
        super(markedForValueEvaluation);
        this.instr = instr;
        this.tuple = tuple;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    /**
     * Registers the tuple so its value is filled in for each tuple of the set; the returned lambda
     * reads that value.
     */
    @Nullable
    @Override
    public GFLambda asFT(GFLambdaContext context) {
        final GFLambdaTuple lambdaTuple = context.registerLambdaTuple(this);
        return new GFTupleValueLambda(context, this, lambdaTuple);
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        // Null when the node was built without an instruction.
        return instr != null ? instr.getLocationRange() : null;
    }

    @Override
    public String getMdxForDrillthrough() {
        // Without an instruction the text of the tuple itself stands as the MDX.
        return instr != null ? instr.getMdxForDrillthrough() : tuple.toString();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.tuple(context, tuple);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // A node marked for value evaluation yields a scalar, not a tuple, so it reports the
        // dimensionality of a null entity.
        return isMarkedForValueEvaluation() ? OlapTupleDimensionalityFactory.createForNullEntity() : tuple.getTupleDimensionality();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Marked: the value of the tuple within the current members of the evaluator; otherwise
        // the tuple itself.
        if (isMarkedForValueEvaluation())
            return tuple.toValue(context, evaluator);
        return tuple;
    }

    @Override
    public String toStringForDebugger() {
        return tuple.toStringForDebugger();
    }
}
