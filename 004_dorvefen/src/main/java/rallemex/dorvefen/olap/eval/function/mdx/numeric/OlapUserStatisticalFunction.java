/*
 * Wraps a plugin-supplied one-expression statistical function so that it can be called by name
 * like the built-in ones. Each createCalculator call asks the plugin factory for a calculator, and
 * getDescription returns the given text.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

public class OlapUserStatisticalFunction extends OlapBaseNumericStatisticalFunction {
    private final OlapPluginOneExprStatFunctions function;
    private final String functionDescription;

    public OlapUserStatisticalFunction(String functionName, OlapPluginOneExprStatFunctions function, String functionDescription) {
        super(functionName);
        this.function = function;
        this.functionDescription = functionDescription;
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        // The context, the lambda and the argument values are not handed to the plugin factory.
        return function.newInstance();
    }

    @Override
    public String getDescription() {
        return functionDescription;
    }

}
