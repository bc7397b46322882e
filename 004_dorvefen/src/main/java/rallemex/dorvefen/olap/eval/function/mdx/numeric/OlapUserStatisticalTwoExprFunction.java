/*
 * Wraps a plugin-supplied two-expression statistical function and exposes it under the given name
 * with the shared two-expression argument layout ARGS. Each createCalculator call asks the plugin
 * factory for a calculator, and getDescription returns the given text.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.plugin.function.OlapPluginTwoExprStatFunctions;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapUserStatisticalTwoExprFunction extends OlapBaseStatisticalTwoExprFunction {
    private final OlapPluginTwoExprStatFunctions function;
    private final String functionDescription;

    public OlapUserStatisticalTwoExprFunction(String functionName, OlapPluginTwoExprStatFunctions function, String functionDescription) {
        super(functionName, ARGS);
        this.function = function;
        this.functionDescription = functionDescription;
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        return function.newInstance();
    }

    @Override
    public String getDescription() {
        return functionDescription;
    }
}
