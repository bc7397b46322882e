package rallemex.dorvefen.plugin.function;

/**
 * Accumulates the pairs of values of two numeric expressions over a set, then gives the result.
 */
public interface OlapSetCalculatorTwoExpression {

    void addValue(double value1, double value2);

    /**
     * True when no pair was added (the result is then empty).
     */
    boolean isResultEmpty();

    /**
     * Called after the pairs are added; check isResultEmpty first.
     */
    double calculate();
}
