/*
 * Returns the given percentile of the values produced by the lambda argument, using the Apache
 * Commons Math percentile estimate. Exactly three arguments are taken: argument 1 is the lambda
 * and argument 2 the percentile. The percentile is checked once when the calculator is created,
 * and the calculator stores every value until calculate is called.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseNumericStatisticalFunction;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

import gnu.trove.TDoubleArrayList;

import org.apache.commons.math3.stat.StatUtils;

public class OlapPercentileFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "Percentile";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 1;
        }
    };

    public OlapPercentileFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(final GFContext context,
                                                              GFGenericApplyLambdaNode lambdaArg,
                                                              GFFunctionArgs args) {
        final double percentile = args.toDouble(context, 2);
        // Only percentiles above 0 and up to 100 are accepted; others are reported as an argument
        // type mismatch on argument 2.
        if (percentile <= 0.0 || percentile > 100.0) {
            return onFunctionArgTypeMismatchError(context, 2, "numeric between 0.0 and 100", Double.toString(percentile));
        }

        return new OlapSetCalculatorOneExpression() {
            private final TDoubleArrayList values = new TDoubleArrayList();

            @Override
            public void addValue(double value) {
                // Each stored value checks for cancellation, since large sets are held fully in
                // memory.
                context.assertNotCancelling(NAME);
                values.add(value);
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public double calculate() {
                // Every collected value is passed to the library, which does its own ordering.
                return StatUtils.percentile(values.toNativeArray(), percentile);
            }
        };
    }
}
