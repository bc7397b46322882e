package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericTwoExprApplyLambdaPreparedInstr;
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
import rallemex.dorvefen.plugin.function.OlapSetCalculatorTwoExpression;

/**
 * Name(set, y expression [, x expression]): the (y, x) numeric pairs over the set go to the
 * calculator; a tuple where either value is empty is skipped. Without an x expression the value
 * of the current measure is used.
 */
public abstract class OlapBaseStatisticalTwoExprFunction extends OlapScalarEntityFunction {
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1 || pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return pos >= 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapBaseStatisticalTwoExprFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    protected abstract OlapSetCalculatorTwoExpression createCalculator();

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenericTwoExprApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, true);
    }


    /**
     * The two lambda values of a tuple arrive one after the other (y then x) with the same tuple
     * ordinal; the pair is complete on the second one.
     */
    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        private OlapSetCalculatorTwoExpression calculator;
        private int pendingOrdinal = -1;
        private boolean pendingEmpty;
        private double pendingY;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression");
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            calculator = createCalculator();
            pendingOrdinal = -1;
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            onValue(iTupleOrdinal, true, 0);
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            if (value instanceof OlapNumericEntity numeric) {
                onValue(iTupleOrdinal, false, numeric.doubleValue());
            } else {
                onFunctionArgTypeMismatchError(context, "numeric", value.getFriendlyTypeName());
            }
        }

        private void onValue(int ordinal, boolean empty, double value) {
            if (pendingOrdinal != ordinal) {
                pendingOrdinal = ordinal;
                pendingEmpty = empty;
                pendingY = value;
                return;
            }
            if (!pendingEmpty && !empty) {
                calculator.addValue(pendingY, value);
            }
            pendingOrdinal = -1;
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            return calculator.isResultEmpty() ? asEmpty() : new OlapNumericEntity(calculator.calculate());
        }
    }
}
