package rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators;

import rallemex.dorvefen.plugin.function.OlapSetCalculatorOneExpression;

/**
 * Mean and variance in one pass (Welford's method), numerically stable for large sets.
 */
public abstract class OlapVarianceSinglePassCalculator implements OlapSetCalculatorOneExpression {
    private long count;
    private double mean;
    private double m2;

    @Override
    public void addValue(double value) {
        count++;
        // delta uses the old mean and (value - mean) uses the updated one; this order is what
        // makes m2 the sum of squared deviations. For example, with values 2 and 4: mean 3, m2 2,
        // so variance N is 1 and N-1 is 2.
        double delta = value - mean;
        mean += delta / count;
        m2 += delta * (value - mean);
    }

    @Override
    public boolean isResultEmpty() {
        return count == 0;
    }

    /**
     * Population variance (divides by n).
     */
    public double calculateVarianceN() {
        // Gives 0/0 (NaN) when no value was added, so callers check isResultEmpty first.
        return m2 / count;
    }

    /**
     * Sample variance (divides by n-1); NaN for a single value.
     */
    public double calculateVarianceN_1() {
        return count > 1 ? m2 / (count - 1) : Double.NaN;
    }

    public double calculateStdDevN() {
        return Math.sqrt(calculateVarianceN());
    }

    public double calculateStdDevN_1() {
        return Math.sqrt(calculateVarianceN_1());
    }
}
