package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFLiteralNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * Name(set [, expression]): the expression (the current cell value when missing) is evaluated for
 * each tuple of the set and the scalar values, of any type, go to the calculator of the function.
 */
public abstract class OlapBaseGenericStatisticalFunction extends OlapScalarEntityFunction {
    /**
     * One or two arguments: the set and, optionally, the expression.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isLambda(int pos) {
            // The expression is a lambda evaluated once per tuple of the set.
            return pos == 1;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return pos == 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapBaseGenericStatisticalFunction(String name) {
        super(name, ARGS);
    }

    protected OlapBaseGenericStatisticalFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * True when an INCLUDEEMPTY flag follows the set and the expression: empty values then count.
     */
    protected static boolean getIncludeEmpty(GFFunctionArgs args) {
        // Flags are searched from position 2 on, past the set and the expression. Only a literal
        // INCLUDEEMPTY option counts; any such position turns it on, and missing arguments are
        // skipped.
        for (int i = 2; i < args.size(); i++) {
            if (!args.isMissingArg(i) && args.getArg(i) instanceof GFLiteralNode literal && literal.getValue() == OlapOption.INCLUDEEMPTY) {
                return true;
            }
        }
        return false;
    }

    protected abstract OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapGenericApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new, true, -1);
    }


    class Callback extends GFApplyLambdaCallback<GFGenericApplyLambdaNode> {
        /**
         * A new calculator is created in init for each evaluation, so the other callbacks must not
         * run before init.
         */
        private OlapSetCalculatorOneGenExpression calculator;

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "scalar_expression");
        }

        @Override
        public void init(GFContext context, OlapTupleSet set, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
            calculator = createCalculator(args, set);
        }

        @Override
        public int stopIterationOrdinal() {
            // The calculator may end the iteration before the last tuple of the set.
            return calculator.stopIterationOrdinal();
        }

        @Override
        public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
            // Empty values go to the calculator with their tuple and ordinal; the calculator
            // decides whether they count.
            calculator.addNull(iTuple, iTupleOrdinal);
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            calculator.addValue(context, iTuple, iTupleOrdinal, value);
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            // When the calculator has nothing to compute, the result is the shared empty entity
            // and calculate is not called.
            return calculator.isResultEmpty() ? asEmpty() : calculator.calculate();
        }
    }
}
