package rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;

/**
 * Accumulates the scalar values (of any type) of an expression over the tuples of a set, then
 * gives the result (e.g. Sum, Min, Max).
 */
public abstract class OlapSetCalculatorOneGenExpression {
    /**
     * The ordinal of the tuple after which the remaining tuples cannot change the result, -1 when
     * every tuple must be visited.
     */
    public int stopIterationOrdinal() {
        // The default never stops early. An override returns an ordinal so that iteration can end
        // once the result is fixed.
        return -1;
    }

    /**
     * The expression is empty for that tuple.
     */
    public abstract void addNull(OlapTuple setTuple, int iTupleOrdinal);

    public abstract void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value);

    public abstract boolean isResultEmpty();

    public abstract OlapEntity calculate();
}
