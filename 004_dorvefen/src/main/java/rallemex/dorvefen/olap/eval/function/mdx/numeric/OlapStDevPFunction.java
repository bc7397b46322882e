/*
 * Implements the standard deviation under whichever name the constructor receives, such as StdevP
 * or StddevP. createCalculator returns a single-pass variance calculator whose calculate returns
 * calculateStdDevN.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapVarianceSinglePassCalculator;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

public class OlapStDevPFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "StdevP";
    public static final String NAME2 = "StddevP";

    public OlapStDevPFunction(String name) {
        super(name);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        return new OlapVarianceSinglePassCalculator() {
            @Override
            public double calculate() {
                // This uses the N variant, whereas Stdev calls calculateStdDevN_1. Despite its
                // name, the local variance holds the deviation.
                double variance = calculateStdDevN();
                return variance;
            }
        };
    }
}
