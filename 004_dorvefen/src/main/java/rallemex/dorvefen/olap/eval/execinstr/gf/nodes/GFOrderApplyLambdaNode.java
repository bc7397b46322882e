package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.option.OlapOption;

/**
 * Apply-lambda node of Order(set, lambda [, ASC|DESC|BASC|BDESC]).
 */
public class GFOrderApplyLambdaNode extends GFApplyLambdaNode {
    private final int optionArgNb;
    @Nullable
    private final GFNode option;

    public GFOrderApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set, int optionArgNb, @Nullable GFNode option) {
        // The -1 limit means Order applies no limit.
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
        this.optionArgNb = optionArgNb;
        this.option = option;
    }

    /**
     * The ordering option, ASC when not given.
     */
    public OlapOption getOption(GFContext context, GFFunctionArgs args) {
        // Without an option node, the order is ascending and the arguments are not read.
        if (option == null)
            return OlapOption.ASC;
        // The option is read through the function arguments at optionArgNb, not from the option
        // field, and only the four listed options are accepted.
        return args.toOptionalOptionX(context, optionArgNb, OlapOption.ASC, OlapOption.DESC, OlapOption.BASC, OlapOption.BDESC);
    }
}
