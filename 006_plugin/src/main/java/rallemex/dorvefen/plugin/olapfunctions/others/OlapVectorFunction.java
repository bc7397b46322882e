/*
 * Builds a numeric vector by evaluating an expression for each tuple of a set, using a per-tuple
 * calculator chosen in createCalculator. The calculator gets one addValue call per tuple with a
 * value and one addNull call per empty tuple, along with the tuple's ordinal; isResultEmpty and
 * calculate then turn what it collected into an OlapDoubleVectorEntity. Unordered sets append
 * values in call order. Ordered sets either write each value at its ordinal slot when empties
 * count as 0, or record ordinal/value pairs and sort them by ordinal before building the vector.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Olap VectorFunction, syntax:
 * Vector(Set, Numeric Expression [, ...])
 * This Function returns a numeric Vector by evaluating the numeric
 * expression for each tuple of the given set.
 * -For ordered sets the values keep the set order.
 * -Empty values are added as 0 when empty values are included,
 * otherwise they are skipped.
 */
public class OlapVectorFunction extends OlapBaseGenericStatisticalFunction
{
    public static final String NAME = "Vector";
    /**
     * The argument count is bounded by 2 and 4.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4)
    {

        // Only argument position 1 is reported as a lambda argument.
        @Override
        public boolean isLambda(int pos)
        {
            return pos == 1;
        }
    };

    public OlapVectorFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(final GFFunctionArgs args, OlapTupleSet set)
    {
        // The empty-value flag is read once here and captured by every calculator variant below.
        final boolean includeEmpty = getIncludeEmpty(args);
        // An unordered set has no positional order to preserve, so values are simply appended
        // whichever empty policy applies.
        if (set.isUnorder())
            return withoutKeepingOrder(args, includeEmpty);

        // The two ordered variants differ in how they keep the order: direct slot writes when
        // empties fill a slot, or sorted pairs when empties leave no slot.
        return includeEmpty ? withEmptyKeepingOrder(args) : withoutEmptyKeepingOrder(args);
    }

    private OlapSetCalculatorOneGenExpression withoutKeepingOrder(final GFFunctionArgs args,
                                                                  final boolean includeEmpty)
    {
        return new OlapSetCalculatorOneGenExpression()
        {
            // Holds one entry per addValue call, plus one per addNull call when empties are
            // included.
            final TDoubleArrayList values = new TDoubleArrayList();

            public int stopIterationOrdinal()
            {
                return -1;
            }

            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // With empties included, an empty tuple contributes a 0 at its place in the call
                // sequence; otherwise it contributes nothing.
                if (includeEmpty)
                    values.add(0);
            }

            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value)
            {
                // A non-numeric value is reported as a type mismatch through
                // onFunctionArgTypeMismatchError, passing 2 as the argument position, and nothing
                // is appended.
                if (value instanceof OlapNumericEntity)
                    values.add(((OlapNumericEntity) value).doubleValue());
                else
                    onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                   2,
                                                   "numeric",
                                                   value.getFriendlyTypeName());
            }

            public boolean isResultEmpty()
            {
                return values.isEmpty();
            }

            public OlapEntity calculate()
            {
                return new OlapDoubleVectorEntity(values.toNativeArray());
            }
        };
    }

    private OlapSetCalculatorOneGenExpression withEmptyKeepingOrder(final GFFunctionArgs args)
    {
        return new OlapSetCalculatorOneGenExpression()
        {
            final TDoubleArrayList values = new TDoubleArrayList();

            public int stopIterationOrdinal()
            {
                return -1;
            }

            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // The slot index is iTupleOrdinal - 1, so ordinal 1 maps to index 0 and empty
                // tuples keep their position as 0.
                CdCollections.setValue(values, iTupleOrdinal - 1, 0.0);
            }

            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value)
            {
                // Numeric values use the same ordinal-to-index rule as addNull, so the vector
                // lines up with set positions whatever order the calls arrive in.
                if (value instanceof OlapNumericEntity)
                    CdCollections.setValue(values, iTupleOrdinal - 1, ((OlapNumericEntity) value).doubleValue());
                else
                    onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                   2,
                                                   "numeric",
                                                   value.getFriendlyTypeName());
            }

            public boolean isResultEmpty()
            {
                return values.isEmpty();
            }

            public OlapEntity calculate()
            {
                return new OlapDoubleVectorEntity(values.toNativeArray());
            }
        };
    }

    private OlapSetCalculatorOneGenExpression withoutEmptyKeepingOrder(final GFFunctionArgs args)
    {
        return new OlapSetCalculatorOneGenExpression()
        {
            // Each entry pairs a tuple ordinal with its value so the order can be restored in
            // calculate.
            ArrayList<OrdinalValue> list = new ArrayList<OrdinalValue>();

            public int stopIterationOrdinal()
            {
                return -1;
            }

            // Empty tuples get no entry, so the vector has no gap for them; ordinals 1 and 3 with
            // ordinal 2 empty yield a vector of length 2.
            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // do nothing
            }

            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value)
            {
                if (value instanceof OlapNumericEntity)
                    list.add(new OrdinalValue(iTupleOrdinal, ((OlapNumericEntity) value).doubleValue()));
                else
                    onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                   2,
                                                   "numeric",
                                                   value.getFriendlyTypeName());
            }

            public boolean isResultEmpty()
            {
                return list.isEmpty();
            }

            public OlapEntity calculate()
            {
                OrdinalValue[] array = list.toArray(new OrdinalValue[list.size()]);
                // Sorting by ordinal restores set order: ordinals 3, 1, 2 with values 30, 10, 20
                // become [10, 20, 30]. Arrays.sort on objects is stable, so equal ordinals keep
                // their insertion order.
                Arrays.sort(array);
                double[] values = new double[list.size()];
                for (int i = 0; i < array.length; i++)
                {
                    OrdinalValue ordinalValue = array[i];
                    values[i] = ordinalValue.value;
                }
                return new OlapDoubleVectorEntity(values);
            }
        };
    }

    /**
     * Orders ordinal/value pairs by ordinal only; the value plays no part in the comparison.
     */
    private class OrdinalValue implements Comparable<OrdinalValue>
    {
        int ordinal;
        double value;

        public OrdinalValue(int ordinal, double value)
        {
            this.ordinal = ordinal;
            this.value = value;
        }

        @Override
        public int compareTo(OrdinalValue o)
        {
            // Integer.compare avoids the overflow that subtracting ordinals could cause.
            return Integer.compare(ordinal, o.ordinal);
        }
    }
}
