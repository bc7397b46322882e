/*
 * Builds an axis-labelled numeric vector from a set and a numeric expression. The calculator
 * chosen by createCalculator receives each tuple's value or null through addValue and addNull, and
 * calculate turns what was collected into a vector entity whose rows are the matching tuples.
 * Three calculators cover the cases. Unordered sets keep arrival order. Ordered sets that include
 * empties place values by ordinal against the full set. Ordered sets that exclude empties sort the
 * collected entries by ordinal.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorAEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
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

public class OlapVectorAFunction extends OlapBaseGenericStatisticalFunction {

    public static final String NAME = "VectorA";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4) {

        @Override
        public boolean isLambda(final int pos) {
            return pos == 1;
        }
    };

    public OlapVectorAFunction() {
        super(NAME, ARGS);
    }

    @Override
    protected OlapSetCalculatorOneGenExpression createCalculator(final GFFunctionArgs args,
                                                                 final OlapTupleSet set) {
        // Read from the arguments through the base class; it decides whether null values become
        // 0.0 entries or are left out.
        boolean includeEmpty = getIncludeEmpty(args);
        // For unordered sets includeEmpty does not change the strategy; it is passed into the
        // calculator, which decides for each null whether to record it.
        if (set.isUnorder()) {
            return withoutKeepingOrder(args, includeEmpty);
        }

        if (includeEmpty) {
            return withEmptyKeepingOrder(args, set);
        } else {
            return withoutEmptyKeepingOrder(args);
        }
    }

    private OlapSetCalculatorOneGenExpression withoutKeepingOrder(final GFFunctionArgs args,
                                                                  final boolean includeEmpty) {
        return new OlapSetCalculatorOneGenExpression() {
            // values and tuples grow together, so index i of each describes the same entry.
            final TDoubleArrayList values = new TDoubleArrayList();
            final ArrayList<OlapTuple> tuples = new ArrayList<>();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(final OlapTuple setTuple, final int iTupleOrdinal) {
                if (includeEmpty) {
                    // Included empties are recorded as 0.0 so that the vector length still matches
                    // its row set.
                    values.add(0.0);
                    tuples.add(setTuple);
                }
            }

            @Override
            public void addValue(final GFContext context,
                                 final OlapTuple setTuple,
                                 final int iTupleOrdinal,
                                 final OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    values.add(numeric.doubleValue());
                    tuples.add(setTuple);
                } else {
                    // A non-numeric value is not recorded; the mismatch is reported against
                    // argument position 2 with the value's friendly type name.
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                // Rows are the tuples actually recorded, in arrival order, so skipped empties
                // leave no gaps.
                OlapListTupleSet<OlapTuple> rows = OlapSetFactory.instance(tuples).asTupleList();
                return new OlapDoubleVectorAEntity(rows, values.toNativeArray());
            }
        };
    }

    private OlapSetCalculatorOneGenExpression withEmptyKeepingOrder(final GFFunctionArgs args, final OlapTupleSet set) {
        return new OlapSetCalculatorOneGenExpression() {
            final TDoubleArrayList values = new TDoubleArrayList();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            @Override
            public void addNull(final OlapTuple setTuple, final int iTupleOrdinal) {
                // Ordinals are treated as 1-based: the tuple at ordinal 3 writes slot 2, and a
                // null writes 0.0 there.
                CdCollections.setValue(values, iTupleOrdinal - 1, 0.0);
            }

            @Override
            public void addValue(final GFContext context,
                                 final OlapTuple setTuple,
                                 final int iTupleOrdinal,
                                 final OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    CdCollections.setValue(values, iTupleOrdinal - 1, numeric.doubleValue());
                } else {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return values.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                // Rows come from the whole input set, so the vector is expected to hold one value
                // per set tuple at the same index.
                OlapListTupleSet<? extends OlapTuple> rows = set.asTupleList();
                return new OlapDoubleVectorAEntity((OlapListTupleSet) rows, values.toNativeArray());
            }
        };

    }

    private OlapSetCalculatorOneGenExpression withoutEmptyKeepingOrder(final GFFunctionArgs args) {
        return new OlapSetCalculatorOneGenExpression() {
            // Each entry keeps the tuple, its ordinal and its value so that calculate can restore
            // set order after collection.
            ArrayList<MyClass> list = new ArrayList<>();

            @Override
            public int stopIterationOrdinal() {
                return -1;
            }

            // Empties are dropped: nothing is recorded, so neither a row nor a value appears for
            // them.
            @Override
            public void addNull(final OlapTuple setTuple, final int iTupleOrdinal) {
            }

            @Override
            public void addValue(final GFContext context,
                                 final OlapTuple setTuple,
                                 final int iTupleOrdinal,
                                 final OlapScalarEntity value) {
                if (value instanceof OlapNumericEntity numeric) {
                    list.add(new MyClass(setTuple, iTupleOrdinal, numeric.doubleValue()));
                } else {
                    onFunctionArgTypeMismatchError(args.getErrorContext(context), 2, "numeric", value.getFriendlyTypeName());
                }
            }

            @Override
            public boolean isResultEmpty() {
                return list.isEmpty();
            }

            @Override
            public OlapEntity calculate() {
                MyClass[] array = list.toArray(new MyClass[list.size()]);
                // Sorting by ordinal restores set order: entries arriving with ordinals 3, 1, 2
                // come out as 1, 2, 3. Tuples and values are then filled from the same sorted
                // array, so their indexes line up.
                Arrays.sort(array);

                ArrayList<OlapTuple> tuples = new ArrayList<>(list.size());
                double[] values = new double[list.size()];

                for (int i = 0; i < array.length; i++) {
                    MyClass myClass = array[i];
                    tuples.add(myClass.tuple);
                    values[i] = myClass.value;
                }

                return new OlapDoubleVectorAEntity(OlapSetFactory.instance(tuples).asTupleList(), values);
            }
        };
    }

    /**
     * Sortable record of one non-empty value. compareTo uses only the ordinal, so the value never
     * affects order, and entries with equal ordinals compare equal and keep their list order
     * because Arrays.sort on objects is stable.
     */
    private class MyClass implements Comparable<MyClass> {
        OlapTuple tuple;
        int ordinal;
        double value;

        public MyClass(final OlapTuple tuple, final int ordinal, final double value) {
            this.tuple = tuple;
            this.ordinal = ordinal;
            this.value = value;
        }

        @Override
        public int compareTo(final MyClass o) {
            return Integer.compare(this.ordinal, o.ordinal);
        }
    }
}
