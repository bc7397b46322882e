package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Apply-lambda node of Generate(set, lambda [, delimiter | ALL]).
 */
public class GFGenerateApplyLambdaNode extends GFApplyLambdaNode {
    @Nullable
    private final GFNode option;

    public GFGenerateApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, GFNode lambda, int setArgNb, GFNode set, @Nullable GFNode option) {
        // The -1 limit means Generate applies no limit.
        super(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, -1);
        this.option = option;
    }

    /**
     * The string delimiter given as third argument (string concatenation), null otherwise.
     */
    @Nullable
    public String getDelimiter() {
        // Only a literal that is neither an option (such as ALL) nor MDX null is a delimiter. An
        // option given as a computed expression gives null here.
        if (option instanceof GFLiteralNode literal && !(literal.getValue() instanceof OlapOption) && !literal.getValue().isMdxNull())
            return literal.getValue().asString();
        return null;
    }

    /**
     * True with the ALL option: the duplicates of the generated sets are kept.
     */
    public boolean getKeepDuplicate() {
        // This is an identity check against the ALL constant, and it applies only when the option
        // is a literal node.
        return option instanceof GFLiteralNode literal && literal.getValue() == OlapOption.ALL;
    }

    @Override
    public boolean isEvaluatingNonScalarEntities() {
        // With a delimiter, the lambda yields strings to concatenate. Without one, it yields sets.
        return getDelimiter() == null;
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return null;
    }
}
