/*
 * Computes a historical value-at-risk style figure: it applies each step-to-step ratio of the
 * collected series to the last value, sorts the scenarios and returns the one at the 5% position.
 * newInstance gives a fresh, empty accumulator.
 */
package rallemex.dorvefen.plugin.olapfunctions.stats;

import rallemex.dorvefen.plugin.function.OlapPluginOneExprStatFunctions;

import gnu.trove.TDoubleArrayList;

public class OlapHVaRFunction implements OlapPluginOneExprStatFunctions {
    private final TDoubleArrayList values = new TDoubleArrayList();

    @Override
    public OlapHVaRFunction newInstance() {
        return new OlapHVaRFunction();
    }

    @Override
    public void addValue(double value) {
        values.add(value);
    }

    @Override
    public boolean isResultEmpty() {
        // At least two values are needed to form one ratio.
        return values.size() <= 1;
    }

    @Override
    public double calculate() {
        // For values 100, 110, 99, 120 the base is 120 and the scenarios are 132, 108 and about
        // 145.45; the cut is (int)(2 * 0.05) = 0, giving 108.
        double vo = values.get(values.size() - 1);

        for (int i = 0; i < values.size() - 1; ++i) {
            // Slot i + 1 is read before it is overwritten on the next pass, so each ratio uses the
            // original values.
            double ret = values.get(i + 1) / values.get(i);
            values.set(i, vo * ret);
        }

        // The last slot still holds the original last value and is not a scenario.
        values.remove(values.size() - 1);
        values.sort();

        int cutPosition = (int) ((values.size() - 1) * 0.05);

        return values.get(cutPosition);
    }
}
