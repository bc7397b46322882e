/*
 * Implements Median by collecting every numeric value fed to the calculator into a growing list.
 * In calculate the list is sorted, then the middle element is returned, or the mean of the two
 * middle elements when the count is even.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

import gnu.trove.TDoubleArrayList;

public class OlapMedianFunction extends OlapBaseNumericStatisticalFunction {
    public static final String NAME = "Median";

    public OlapMedianFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
        return new OlapSetCalculatorOneExpression() {
            private final TDoubleArrayList values = new TDoubleArrayList();

            @Override
            public void addValue(double value) {
                // Checks for cancellation every time a value is added, because the list can grow
                // with the set before any result is computed.
                context.assertNotCancelling("median");
                values.add(value);
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public double calculate() {
                values.sort();
                int half = values.size() / 2;
                double median;
                // Example: sorted {1, 3, 5, 8} gives half 2 and median (5 + 3) / 2 = 4. Sorted {1,
                // 3, 5} gives half 1 and median values.get(1) = 3.
                if (values.size() % 2 == 0) {
                    median = (values.get(half) + values.get(half - 1)) / 2D;
                } else {
                    median = values.get(half);
                }
                return median;
            }
        };
    }
}
