/*
 * Implements Max over a set. createCalculator returns a calculator that keeps the largest scalar
 * seen so far. Values are compared through OlapScalarOperators.compare, using the schema's
 * localized string comparator. Null cells are ignored. If no non-null value was ever added the
 * result is empty; otherwise calculate returns the kept entity itself.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

public class OlapMaxFunction extends OlapBaseGenericStatisticalFunction {
    public static final String NAME = "Max";

    public OlapMaxFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorOneGenExpression() {
            // Null until the first non-null value arrives, and that null also serves as the
            // empty-result flag checked by isResultEmpty.
            OlapScalarEntity maxValue = null;

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
            }

            @Override
            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
                if (maxValue == null) {
                    maxValue = value;
                } else {
                    // A negative result of compare(maxValue, value) means the new value ranks
                    // higher. On a tie the value seen first is kept, for example the earlier of
                    // two equal strings.
                    int comp = OlapScalarOperators.compare(context.getSchema().getLocalizedStringComparator(), maxValue, value);
                    if (comp < 0) {
                        maxValue = value;
                    }
                }
            }

            @Override
            public boolean isResultEmpty() {
                return maxValue == null;
            }

            @Override
            public OlapScalarEntity calculate() {
                return maxValue;
            }
        };
    }
}
