package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;

/**
 * Receives, one tuple of the set at a time, the values of the lambda of an apply-lambda function
 * and builds the function result. A callback accepting PARALLEL processing must be thread safe.
 */
public abstract class GFApplyLambdaCallback<NODE extends GFApplyLambdaNode> {
    /**
     * functionCallArgInstrs is indexed by the 0-based argument number and its entries may be null.
     */
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapFunction function;
    /**
     * The expected type of the lambda value, for the error messages.
     */
    protected final String lambdaType;

    protected GFApplyLambdaCallback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, String lambdaType) {
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.lambdaType = lambdaType;
    }

    /**
     * A subclass returning another mode must make the on*Value methods safe for concurrent calls.
     */
    public OlapLambdaCallbackMode processingMode() {
        return OlapLambdaCallbackMode.SEQUENTIAL;
    }

    /**
     * Called once the set is known, before the processing mode is chosen.
     */
    public void init(GFContext context, OlapTupleSet set, NODE lambdaArg, GFFunctionArgs args) {
    }

    /**
     * Called once the processing mode is chosen; parallel tells whether the values come from
     * several threads.
     */
    public void initX(GFContext context, boolean parallel, OlapTupleSet set, NODE lambdaArg, GFFunctionArgs args) {
    }

    /**
     * Called before a batch of tuples is evaluated (once per thread in parallel processing).
     */
    public void onBeforeSetBatchEvaluation(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator) {
    }

    public void onBeforeLambdaExecution(GFContext context, OlapTuple iTuple) {
    }

    /**
     * The ordinal (1-based) of the tuple after which the iteration may stop, -1 for none.
     */
    public int stopIterationOrdinal() {
        return -1;
    }

    /**
     * Empty values are ignored by default, so they add nothing to the result unless overridden.
     */
    public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
    }

    public abstract void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value);

    /**
     * Non scalar values (e.g. sets) are not expected by default.
     */
    public void onNonScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapEntity value) {
        // Reported against argument index 1, shown as argument 2 in the message, with lambdaType
        // as the expected type.
        onFunctionArgTypeMismatchError(context, lambdaType, value.getFriendlyTypeName());
    }

    public abstract OlapEntity onDone(GFContext context);

    public void onFinally(GFContext context) {
    }

    protected <T> T onFunctionArgTypeMismatchError(GFContext context, String expected, String actual) {
        // Defaults to argument index 1.
        return onFunctionArgTypeMismatchError(context, 1, expected, actual);
    }

    protected <T> T onFunctionArgTypeMismatchError(GFContext context, int argNb, String expected, String actual) {
        // Falls back to the whole call instruction when argNb is past the argument instructions or
        // that entry is null. E.g. argNb 3 with 2 argument instructions points the error at
        // functionCallInstr.
        final OlapInstr instr = argNb < functionCallArgInstrs.length && functionCallArgInstrs[argNb] != null ? functionCallArgInstrs[argNb] : functionCallInstr;
        // Always throws; the generic return type only lets callers write "return
        // onFunctionArgTypeMismatchError(...)" in a method of any return type. The message numbers
        // arguments from 1.
        throw new OlapEvaluationException(instr.createErrorContext(context.getLocale(), context.getNameContext(), context.isDimensionalityCheck()),
                OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, functionCallInstr.getFunctionName(), argNb + 1, expected, actual);
    }
}
