package rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators;

import rallemex.dorvefen.plugin.function.OlapSetCalculatorTwoExpression;

/**
 * Least squares line y = a + b.x over the (y, x) pairs, accumulated in one pass.
 */
public abstract class OlapLinearRegressionSinglePassCalculator implements OlapSetCalculatorTwoExpression {
    private long n;
    private double sumX;
    private double sumY;
    private double sumXX;
    private double sumYY;
    private double sumXY;

    /**
     * @param valueY the value of the first (y) expression
     * @param valueX the value of the second (x) expression
     */
    @Override
    public void addValue(double valueY, double valueX) {
        // Every pair is counted. Empty values have to be filtered out by the caller.
        n++;
        sumX += valueX;
        sumY += valueY;
        sumXX += valueX * valueX;
        sumYY += valueY * valueY;
        sumXY += valueX * valueY;
    }

    @Override
    public boolean isResultEmpty() {
        return n == 0;
    }

    /**
     * Intercept.
     */
    public double calculateA() {
        // a = (sumY - b.sumX) / n, so the line passes through the point (mean x, mean y).
        return (sumY - calculateB() * sumX) / n;
    }

    /**
     * Slope.
     */
    public double calculateB() {
        // The denominator is n times the sum of squared deviations of x, so it is 0 when all x are
        // equal. For example, x = 1 and 2 give 2*5 - 9 = 1.
        return (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
    }

    /**
     * Coefficient of determination.
     */
    public double calculateR2() {
        double numerator = n * sumXY - sumX * sumY;
        double denominator = (n * sumXX - sumX * sumX) * (n * sumYY - sumY * sumY);
        // sumYY is used only here. The result is 0/0 when all x or all y are equal.
        return numerator * numerator / denominator;
    }
}
