package rallemex.dorvefen.plugin.function;

/**
 * Accumulates the values of one numeric expression over a set, then gives the result.
 */
public interface OlapSetCalculatorOneExpression {

    void addValue(double value);

    /**
     * True when no value was added (the result is then empty).
     */
    boolean isResultEmpty();

    /**
     * Called after the values are added; check isResultEmpty first.
     */
    double calculate();
}
