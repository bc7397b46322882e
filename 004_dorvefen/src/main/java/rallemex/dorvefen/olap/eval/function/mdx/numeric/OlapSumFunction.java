/*
 * Implements Sum by reusing the generic summing calculator, which accumulates sumValue as values
 * arrive. The override here only hands back that accumulated entity.
 */
package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorSumGenExpression;

public class OlapSumFunction extends OlapBaseGenericStatisticalFunction {
    public static final String NAME = "Sum";

    public OlapSumFunction() {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(GFFunctionArgs args, OlapTupleSet set) {
        return new OlapSetCalculatorSumGenExpression() {
            @Override
            public OlapEntity calculate() {
                // sumValue is inherited from the base calculator and typed as an OlapEntity, and
                // it is returned as it is.
                return sumValue;
            }
        };
    }
}
