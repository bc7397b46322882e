package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapBlankTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericLinRegPointApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * LinRegPoint(x, set, y expression [, x expression]): the value at x of the least squares line
 * y = a + b.x of the (y, x) pairs over the set; without an x expression the value of the current
 * measure is used, a tuple where either value is empty is skipped.
 */
public class OlapLinRegPointFunction extends OlapScalarEntityFunction {
    public static final String NAME = "LinRegPoint";

    /**
     * Argument 0 is the x at which the line is read and argument 1 is the set. Arguments 2 (y) and
     * 3 (x, optional) are per-tuple lambdas. Every argument except the set is typed as a value.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 4) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 2 || pos == 3;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return pos != 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    public OlapLinRegPointFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenericLinRegPointApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, true);
    }

    /**
     * The lambda (y) is evaluated by the executor; x is evaluated here for the same tuple, just
     * before y, from the x expression or else as the value of the current measure.
     */
    static class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * Created with the Callback, so each evaluation accumulates its own pairs. calculate gives
         * the point a + b.x at the x of argument 0. For example, the (y, x) pairs (2, 1) and (4,
         * 2) give b = 2 and a = 0, so x = 3 yields 6.
         */
        private final OlapLinearRegressionSinglePassCalculator calculator = new OlapLinearRegressionSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateA() + calculateB() * x;
            }
        };
        /**
         * This is the x of argument 0, read once in init. It is not the per-tuple x held in
         * pendingX.
         */
        private double x;
        private GFGenericApplyLambdaNode node;
        private GFMiniTupleEvaluator evaluator;
        private OlapEntity pendingX;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            x = args.toNumeric(context, 0).doubleValue();
            node = lambdaArg;
        }

        @Override
        public void onBeforeSetBatchEvaluation(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator) {
            evaluator = miniTupleEvaluator;
        }

        @Override
        public void onBeforeLambdaExecution(GFContext context, OlapTuple iTuple) {
            final GFNode lambdaX = node.getLambda2();
            // With no x expression, the value of the blank tuple in the current evaluator stands
            // for the value of the current measure.
            OlapEntity value = lambdaX != null ? lambdaX.execute(context, evaluator) : evaluator.getValue(context, OlapBlankTuple.INSTANCE);
            // A non-scalar value is turned into its value when it can be. Otherwise it is rejected
            // below as non-numeric.
            if (!(value instanceof OlapScalarEntity) && value.isToValueApplicable(context, evaluator)) {
                value = value.toValue(context, evaluator);
            }
            pendingX = value;
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            // Type errors are reported against this function's own argument positions: 2 for y and
            // 3 for x.
            if (!(value instanceof OlapNumericEntity y)) {
                onFunctionArgTypeMismatchError(context, 2, "numeric", value.getFriendlyTypeName());
                return;
            }
            // An empty x skips the tuple without error. The y check above still comes first.
            if (pendingX.isMdxNull()) {
                return;
            }
            if (!(pendingX instanceof OlapNumericEntity valueX)) {
                onFunctionArgTypeMismatchError(context, 3, "numeric", pendingX.getFriendlyTypeName());
                return;
            }
            calculator.addValue(y.doubleValue(), valueX.doubleValue());
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // A single pair gives 0/0 for the slope, so the result is NaN rather than empty.
            return calculator.isResultEmpty() ? asEmpty() : new OlapNumericEntity(calculator.calculate());
        }
    }
}
