/*
 * Exposes the two-expression statistical function LinRegR2, whose result is whatever calculateR2
 * returns from a single-pass linear regression calculator.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegR2Function extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "LinRegR2";

    public OlapLinRegR2Function() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        // Each call returns a new calculator, so state accumulated by one calculator is never
        // shared with another.
        return new OlapLinearRegressionSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateR2();
            }
        };
    }
}
