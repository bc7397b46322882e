/*
 * Exposes the two-expression statistical function LinRegSlope, whose result is whatever calculateB
 * returns from a single-pass linear regression calculator.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapLinearRegressionSinglePassCalculator;
import rallemex.dorvefen.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapLinRegSlopeFunction extends OlapBaseStatisticalTwoExprFunction {
    public static final String NAME = "LinRegSlope";

    public OlapLinRegSlopeFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorTwoExpression createCalculator() {
        // Each call returns a new calculator, so values accumulated for one evaluation stay
        // separate from those of any other calculator.
        return new OlapLinearRegressionSinglePassCalculator() {
            @Override
            public double calculate() {
                return calculateB();
            }
        };
    }
}
