/*
 * Accumulates a weighted average, where X is the value and Y its weight: the sum of X times Y
 * divided by the sum of Y.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.dorvefen.plugin.function.OlapPluginTwoExprStatFunctions;

public class OlapWAvgFunction implements OlapPluginTwoExprStatFunctions {
    private double sum = 0.0;
    private double weight = 0.0;

    @Override
    public OlapWAvgFunction newInstance() {
        return new OlapWAvgFunction();
    }

    @Override
    public void addValue(double valueX, double valueY) {
        // Pairs (10, 1) and (20, 3) give sum 70 and weight 4, so the result is 17.5.
        sum += valueX * valueY;
        weight += valueY;
    }

    @Override
    public boolean isResultEmpty() {
        // Also empty when weights cancel out, such as 2 and -2, which keeps calculate from
        // dividing by zero.
        return weight == 0.0;
    }

    @Override
    public double calculate() {
        return sum / weight;
    }
}
