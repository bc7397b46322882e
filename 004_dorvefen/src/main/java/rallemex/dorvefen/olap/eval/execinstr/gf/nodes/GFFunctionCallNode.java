package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;

/**
 * Node of a function call: the function gets its arguments as nodes (GFFunctionArgs) and evaluates
 * them as needed.
 */
public class GFFunctionCallNode<F extends OlapFunction> extends GFNode {
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final F function;
    protected final GFNode[] args;

    public GFFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, F function, GFNode[] args) {
        super(markedForValueEvaluation);
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
    }

    public F getFunction() {
        return function;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return functionCallInstr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return functionCallInstr.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // Non empty behavior is delegated to the function, which receives the argument nodes
        // rather than their values.
        return function.nonEmptyBehavior(context, args);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        // Scalar functions report the dimensionality of a null entity. For the others it is
        // unknown (null) unless a subclass overrides this.
        return function.isScalar() ? OlapTupleDimensionalityFactory.createForNullEntity() : null;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        super.forEachNode(consumer);
        // Arguments are visited after this node, depth first and in argument order. Null argument
        // slots are skipped.
        for (GFNode arg : args) {
            if (arg != null)
                arg.forEachNode(consumer);
        }
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The usage check runs before any argument is touched, so a disallowed function fails
        // without evaluating anything.
        context.getEvalContext().assertFunctionUsage(getLocationRange(), function);
        // Arguments are passed as nodes, not values, so the executor decides which ones to
        // evaluate and when.
        final GFFunctionArgs funArgs = new GFFunctionArgs(evaluator, functionCallInstr, functionCallArgInstrs, function, args);
        // The argument count is checked before the executor is created, so executors can rely on
        // it.
        funArgs.assertArgumentCount(context);
        final GFFunctionCallExecutor executor = createFunctionExecutor(funArgs);
        return executor.execute(context, evaluator);
    }

    /**
     * This is a hook for subclasses that need a dedicated executor. A new executor is created on
     * every evaluation.
     */
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        return new GFFunctionCallExecutor(funArgs, this);
    }

    @Override
    public String toStringForDebugger() {
        return functionCallInstr.toStringForDebugger();
    }
}
