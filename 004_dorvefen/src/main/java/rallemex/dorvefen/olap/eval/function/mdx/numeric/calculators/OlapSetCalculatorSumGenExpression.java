package rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

/**
 * Adds the values with the scalar '+' operator (numbers, vectors...); empty values are skipped.
 * sumValue stays null until a first value arrives.
 */
public abstract class OlapSetCalculatorSumGenExpression extends OlapSetCalculatorOneGenExpression {
    @Nullable
    protected OlapScalarEntity sumValue;

    /**
     * Empty values change nothing: they neither add zero nor make the result non-empty.
     */
    @Override
    public void addNull(OlapTuple setTuple, int iTupleOrdinal) {
    }

    @Override
    public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value) {
        // The first value is kept as is rather than added to a zero, so the sum keeps the type of
        // the values and a set with only empty values stays empty.
        sumValue = sumValue == null ? value : OlapScalarOperators.sum(sumValue, value);
    }

    @Override
    public boolean isResultEmpty() {
        return sumValue == null;
    }
}
