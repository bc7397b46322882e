/*
 * Implements the standard deviation under whichever name the constructor receives, such as Stdev
 * or Stddev. createCalculator returns a single-pass variance calculator whose calculate returns
 * calculateStdDevN_1.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapVarianceSinglePassCalculator;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

public class OlapStDevFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "Stdev";
    public static final String NAME2 = "Stddev";

    public OlapStDevFunction(String name) {
        super(name);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        return new OlapVarianceSinglePassCalculator() {
            @Override
            public double calculate() {
                // This uses the N_1 variant, whereas StdevP calls calculateStdDevN. Despite its
                // name, the local variance holds the deviation.
                double variance = calculateStdDevN_1();
                return variance;
            }
        };
    }
}
