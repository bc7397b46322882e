/*
 * Ranks a lookup value within the values produced by the lambda argument, as a fraction from 0 to
 * 1 where ties count at their middle. Argument 1 is the lambda and argument 2 is the lookup value;
 * the calculator only counts values, values below the lookup and exact matches.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseNumericStatisticalFunction;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

public class OlapDistributionRankFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "DistributionRank";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    public OlapDistributionRankFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(final GFContext context,
                                                              GFGenericApplyLambdaNode lambdaArg,
                                                              GFFunctionArgs args) {
        // The lookup value is fixed before counting, since every added value is compared against
        // it.
        final double lookupValue = args.toDouble(context, 2);

        return new OlapSetCalculatorOneExpression() {
            int count = 0;
            int countBellow = 0;
            // Values above the lookup are counted only in count.
            int countMatch = 0;

            @Override
            public void addValue(double value) {
                ++count;

                if (value < lookupValue) {
                    ++countBellow;
                } else if (value == lookupValue) {
                    ++countMatch;
                }
            }

            @Override
            public boolean isResultEmpty() {
                return count == 0;
            }

            @Override
            public double calculate() {
                // With zero or one value the divisor count - 1 would be zero or negative, so the
                // result is fixed at 0.
                if (count <= 1)
                    return 0.0;

                // Values 1, 2, 2, 3 with lookup 2 give (1 + 1.5 - 1) / 3 = 0.5; values 1, 2, 3
                // with lookup 2.5 give (2 + 0.5 - 1) / 2 = 0.75.
                double value = (countBellow + ((countMatch + 1) / 2.0) - 1) / (count - 1.0);

                // A lookup below every value gives (0 + 0.5 - 1) / (count - 1), a negative number
                // clamped to 0.
                return Math.max(0.0, Math.min(value, 1.0));
            }
        };
    }
}
