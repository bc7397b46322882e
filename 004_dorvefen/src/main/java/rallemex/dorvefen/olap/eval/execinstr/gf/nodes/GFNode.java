package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import java.util.function.Consumer;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import java.io.Serializable;

/**
 * Node of the tree built from a prepared instruction for one evaluation.
 */
public abstract class GFNode {
    /**
     * The flag is set when the node is built and never changes afterwards.
     */
    private final boolean markedForValueEvaluation;

    protected GFNode(boolean markedForValueEvaluation) {
        this.markedForValueEvaluation = markedForValueEvaluation;
    }

    public boolean isMarkedForValueEvaluation() {
        return markedForValueEvaluation;
    }

    /**
     * Fast (lambda) form of this node; null when the node has none.
     */
    @Nullable
    public GFLambda asFT(GFLambdaContext context) {
        return null;
    }

    public abstract OlapInstrLocationRange getLocationRange();

    public abstract String getMdxForDrillthrough();

    /**
     * By default no non empty behavior can be derived. The exception carries the debugger text of
     * the node.
     */
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        throw new OlapNonEmptyBehaviorException(toStringForDebugger());
    }

    public boolean isConstrainedEnabled() {
        return true;
    }

    @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }

    public void forEachNode(Consumer<GFNode> consumer) {
        consumer.accept(this);
    }

    /**
     * The default evaluator is the one from the context. Subclasses may supply their own.
     */
    public GFTupleEvaluator getTupleEvaluator(GFContext context) {
        return context.getTupleEvaluator();
    }

    /**
     * This method is final so every node goes through the listener check. Subclasses override
     * evaluate instead.
     */
    public final OlapEntity execute(GFContext context, GFTupleEvaluator evaluator) {
        final OlapInstrExecListener listener = context.getInstrExecListener();
        // When there is no listener, or listening is off, no begin or end event is sent and no try
        // block is entered.
        if (listener == null || !context.isInstrExecListening())
            return evaluate(context, evaluator);

        listener.beginNodeExecute(false, this);
        try {
            final OlapEntity res = evaluate(context, evaluator);
            listener.endNodeExecute(this, res);
            return res;
        } catch (RuntimeException ex) {
            // The end event is sent before the exception is rethrown unchanged.
            listener.endNodeExecuteOnError(this, ex);
            throw ex;
        }
    }

    public OlapScalarEntity executeToScalar(GFContext context, GFTupleEvaluator evaluator, @Nullable String expectedType) {
        final OlapEntity res = execute(context, evaluator);
        // An entity that cannot be converted to a value fails with TYPE_MISMATCH. The expected
        // type is "scalar" when none is given.
        if (res.isToValueApplicable(context, evaluator))
            return res.toValue(context, evaluator);
        return (OlapScalarEntity) onTypeMismatchError(context, expectedType != null ? expectedType : "scalar", res.getFriendlyTypeName());
    }

    protected abstract OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator);

    /**
     * Both handlers always throw here. The Object return type lets callers write return (T)
     * onX(...).
     */
    protected Object onExecutionError(IOlapEvaluationExceptionContext errorContext, OlapErrorCode code, Serializable... params) {
        throw new OlapEvaluationException(errorContext, code, params);
    }

    protected Object onTypeMismatchError(IOlapEvaluationExceptionContext errorContext, String expected, String actual) {
        throw new OlapEvaluationException(errorContext, OlapErrorCode.TYPE_MISMATCH, expected, actual);
    }

    /**
     * The node as shown in the debugger and in the errors; by default its kind.
     */
    public String toStringForDebugger() {
        return getClass().getSimpleName();
    }
}
