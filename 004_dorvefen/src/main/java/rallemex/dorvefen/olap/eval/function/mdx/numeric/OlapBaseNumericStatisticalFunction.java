package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

/**
 * Name(set [, numeric expression]): the numeric values of the expression over the set go to the
 * calculator (empty values are skipped); the result is empty when no value was added.
 */
public abstract class OlapBaseNumericStatisticalFunction extends OlapScalarEntityFunction {
    /**
     * Argument 0 is the set. Argument 1, when given, is a lambda evaluated per tuple of the set
     * and typed as a value, so its value for each tuple reaches onScalarValue.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return pos == 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapBaseNumericStatisticalFunction(String name) {
        this(name, ARGS);
    }

    protected OlapBaseNumericStatisticalFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * Called from Callback.init, so each Callback starts from a fresh calculator. The lambda node
     * and the arguments are passed on for calculators that need them.
     */
    protected abstract OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, true, -1);
    }


    /**
     * A Callback is created per evaluation through Callback::new. It is an inner class so that it
     * can call createCalculator of this function.
     */
    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        private OlapSetCalculatorOneExpression calculator;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            calculator = createCalculator(context, lambdaArg, args);
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            // Only numeric values are accumulated. Any other scalar type is reported as a type
            // mismatch and adds nothing.
            if (value instanceof OlapNumericEntity numeric) {
                calculator.addValue(numeric.doubleValue());
            } else {
                onFunctionArgTypeMismatchError(context, "numeric", value.getFriendlyTypeName());
            }
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // calculate() is reached only when at least one value was added, so a calculator need
            // not handle an empty input.
            return calculator.isResultEmpty() ? asEmpty() : new OlapNumericEntity(calculator.calculate());
        }
    }
}
