/*
 * Forms the base of a tree of scalar lambdas that share one GFLambdaContext. The public evaluate
 * fixes the order for each input tuple: it rejects calculated tuples, asks the context to evaluate
 * its tuples for this input, runs the subclass's scalar evaluate and passes the result to the
 * context's callback. onSetEvaluationDone returns whatever the callback's onDone builds from the
 * evaluation context.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors.set;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;

public abstract class GFLambda {

    protected final GFLambdaContext context;

    public GFLambda(GFLambdaContext context) {
        this.context = context;
    }

    public GFLambdaContext getContext() {
        return context;
    }

    public OlapEntity onSetEvaluationDone() {
        GFApplyLambdaCallback callback = context.getCallback();
        GFContext eCcontext = context.getEvalContext();

        OlapEntity res = callback.onDone(eCcontext);

        return res;
    }

    public final void evaluate(int iTupleOrdinal, OlapTuple iTuple) {
        // A calculated input tuple stops evaluation with a RuntimeException that carries no
        // message.
        if (iTuple.isCalculated()) {
            throw new RuntimeException();
        }
        context.evaluateTuples(iTupleOrdinal, iTuple);

        OlapScalarEntity value = evaluate();

        GFContext eCcontext = context.getEvalContext();
        context.getFunArgs();
        GFApplyLambdaCallback callback = context.getCallback();

        // An MDX null result goes to onEmptyValue with no value; any other result goes to
        // onScalarValue together with the value.
        if (value.isMdxNull()) {
            callback.onEmptyValue(eCcontext, iTupleOrdinal, iTuple);
        } else {
            callback.onScalarValue(eCcontext, iTupleOrdinal, iTuple, value);
        }
    }

    /**
     * Subclasses compute one scalar here, calling this method on their child lambdas to compose
     * the tree.
     */
    protected abstract OlapScalarEntity evaluate();

}
