package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapNonEmptyApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNonEmptyApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.option.OlapOptionInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Count(set [, EXCLUDEEMPTY | INCLUDEEMPTY]) and set.Count: the number of tuples of the set; with
 * EXCLUDEEMPTY only the tuples whose cell (current measure) is not empty are counted.
 */
public class OlapCountFunction extends OlapScalarEntityFunction {
    public static final String NAME = "Count";

    /**
     * Argument 1 is an option keyword (EXCLUDEEMPTY or INCLUDEEMPTY), not an expression.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isOption(int pos) {
            return pos == 1;
        }
    };

    public OlapCountFunction() {
        super(NAME, ARGS);
    }

    /**
     * With EXCLUDEEMPTY the tuples are evaluated for emptiness (no lambda: the value of the tuple
     * itself), the option is not handed on as a lambda.
     */
    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // Only a literal EXCLUDEEMPTY option takes the per-tuple path. Only the set instruction is
        // passed on, so the option is never evaluated as a lambda. Every other call goes through
        // evalForCluster.
        if (args.length == 2 && args[1] instanceof OlapOptionInstr option && option.getOption() == OlapOption.EXCLUDEEMPTY) {
            return new OlapNonEmptyApplyLambdaPreparedInstr(callInstr, args, this, new OlapPreparedInstr[]{pArgs[0]}, Callback::new, -1);
        }
        return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The option is converted, with INCLUDEEMPTY as the default, but its value does not change
        // the count: every tuple of the set is counted.
        if (!args.isMissingArg(1)) {
            args.toOption(context, 1, OlapOption.INCLUDEEMPTY);
        }
        return new OlapNumericEntity(args.toSet(context, 0)._sizeSlow());
    }

    static class Callback extends GFApplyLambdaCallback<GFNonEmptyApplyLambdaNode> {
        /**
         * An AtomicLong is used because the callback runs in PARALLEL mode, so onScalarValue can
         * be called from several threads at once.
         */
        private final AtomicLong count = new AtomicLong();

        Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
            super(functionCallInstr, functionCallArgInstrs, function, "set");
        }

        @Override
        public OlapLambdaCallbackMode processingMode() {
            return OlapLambdaCallbackMode.PARALLEL;
        }

        @Override
        public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
            // The value itself is not looked at. Every tuple that reaches the callback counts
            // once.
            count.incrementAndGet();
        }

        @Override
        public OlapEntity onDone(GFContext context) {
            return new OlapNumericEntity(count.get());
        }
    }
}
