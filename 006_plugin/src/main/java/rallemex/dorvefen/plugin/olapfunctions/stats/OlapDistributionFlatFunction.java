/*
 * Places a lookup value on a linear scale between the minimum and maximum of the values produced
 * by the lambda argument, giving a number clamped to 0 to 1. Argument 1 is the lambda and argument
 * 2 is the lookup value; the calculator only tracks the running min and max.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseNumericStatisticalFunction;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

public class OlapDistributionFlatFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "DistributionFlat";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    public OlapDistributionFlatFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(final GFContext context,
                                                              GFGenericApplyLambdaNode lambdaArg,
                                                              GFFunctionArgs args) {
        // The lookup value is read once, before any value is added.
        final double lookupValue = args.toDouble(context, 2);

        return new OlapSetCalculatorOneExpression() {
            // Sentinels: min starts above and max below any finite value, so the first value sets
            // both.
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;

            @Override
            public void addValue(double value) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }

            @Override
            public boolean isResultEmpty() {
                // Min still at its sentinel means no value was added.
                return min == Double.MAX_VALUE;
            }

            @Override
            public double calculate() {
                double value;

                // When every value is equal, say 5, a lookup of 4 gives 0, 5 gives 0.5 and 6 gives
                // 1, which avoids dividing by zero.
                if (min == max) {
                    value = lookupValue < min ? 0.0 : (lookupValue > min ? 1.0 : 0.5);
                } else {
                    // With min 10 and max 20, a lookup of 15 gives 0.5 and 25 gives 1.5, which the
                    // clamp below cuts to 1.
                    value = (lookupValue - min) / (max - min);
                }

                return Math.max(0.0, Math.min(value, 1.0));
            }
        };
    }
}
