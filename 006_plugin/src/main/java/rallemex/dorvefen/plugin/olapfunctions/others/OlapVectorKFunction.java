/*
 * Builds a dense numeric vector whose index is the integer key of each tuple's single member,
 * treating the set as a sparse map of key to value. Every numeric value is added to the slot at
 * its key, so duplicate keys accumulate and unused keys between them stay 0. Empty values are
 * ignored. A tuple that does not have exactly one member, a non-numeric value, or a key that is
 * not a non-negative Integer is reported as an error. A failed allocation for a large key clears
 * the vector and reports VECTOR_ERROR.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericStatisticalFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.calculators.OlapSetCalculatorOneGenExpression;

import gnu.trove.TDoubleArrayList;

/**
 * Olap Sparse Vector (Map) Function
 * Olap VectorKFunction: OlapVectorKFunction, syntax: VectorK(Set of Member [,
 * [Scalar Expression] ]) This Function returns a Vector re-arranging the given
 * set elements in the specified ordinal positions. The ordinals are the member
 * KEYS (non-negative integers)! If two or more tuples produce same key, the
 * values are accumulated. If the ordinal(key) is not contiguous, 0 values will
 * fill the gaps of the vector. The calculation expression is applied to each
 * member result.
 */
public class OlapVectorKFunction extends OlapBaseGenericStatisticalFunction
{
    public static final String NAME = "VectorK";

    public OlapVectorKFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(final GFFunctionArgs args, OlapTupleSet set)
    {
        return new OlapSetCalculatorOneGenExpression()
        {
            // The list size is the highest key seen plus one, kept up by setAndResize rather than
            // by add.
            MyDoubleArrayList arrayList = new MyDoubleArrayList();

            public boolean isResultEmpty()
            {
                return arrayList.isEmpty();
            }

            public OlapEntity calculate()
            {
                return new OlapDoubleVectorEntity(arrayList.toNativeArray());
            }

            public int stopIterationOrdinal()
            {
                return -1;
            }

            public void addNull(OlapTuple setTuple, int iTupleOrdinal)
            {
                // empty values are ignored
            }

            public void addValue(GFContext context, OlapTuple setTuple, int iTupleOrdinal, OlapScalarEntity value)
            {
                // The key comes from member 0, so a tuple with any other member count is rejected
                // before its value is read.
                if (setTuple.getMemberCount() != 1)
                    onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                   0,
                                                   "member",
                                                   setTuple.getFriendlyTypeName());
                else if (!(value instanceof OlapNumericEntity))
                    onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                   1,
                                                   "numeric",
                                                   value.getFriendlyTypeName());
                else
                {
                    double valueAsDouble = ((OlapNumericEntity)value).doubleValue();
                    Object keyValue = setTuple.getMember(0).getKeyValue();
                    // Only Integer keys are accepted; other key types, such as Long or String,
                    // fall through to the type-mismatch error below.
                    if (keyValue instanceof Integer)
                    {
                        int keyAsInt = (Integer)keyValue;
                        // A negative key has no slot, so it is reported as an error instead of
                        // being stored.
                        if (keyAsInt < 0)
                            onFunctionArgTypeMismatchError(args.getErrorContext(context), 0, "Positive Integer", "all set member key needs to be a 'positive' integer type, got " + keyAsInt);
                        else
                            try
                            {
                                // Capacity must cover the key before getQuick reads it, because
                                // getQuick does not check the bounds of the backing array.
                                arrayList.ensureCapacity(keyAsInt + 1);
                                // Adding the stored value is what accumulates duplicate keys. For
                                // a fresh list, keys 2 then 0 with values 5 and 3 give [0, 0, 5]
                                // and then [3, 0, 5].
                                arrayList.setAndResize(keyAsInt, valueAsDouble + arrayList.getQuick(keyAsInt));
                            }
                            catch (OutOfMemoryError error)
                            {
                                // The list is emptied before the error is reported, which releases
                                // the partly built vector.
                                arrayList.clear();
                                onFunctionError(args.getErrorContext(context),
                                                OlapErrorCode.VECTOR_ERROR,
                                                "Out of memory allocating a vector of size " + keyAsInt + " (hint : member keys not compacted {0,1,2,....n,n+1} ? )");
                            }
                    } else
                        onFunctionArgTypeMismatchError(args.getErrorContext(context),
                                                       0,
                                                       "Integer",
                                                       "all set member key needs to be an integer type, got " + keyValue.getClass().getSimpleName());
                }
            }
        };
    }

    /**
     * Extends TDoubleArrayList so a write past the current size can also move the size field.
     */
    private final class MyDoubleArrayList extends TDoubleArrayList
    {
        public MyDoubleArrayList()
        {
        }

        // sets the value and grows the list size to include the position
        void setAndResize(int pos, double value)
        {
            setQuick(pos, value);
            // _pos is the list size, and max only ever grows it: at size 3, a write to position 1
            // keeps size 3, and a write to position 5 makes it 6.
            _pos = Math.max(_pos, pos + 1);
        }
    }
}
