package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuples;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Name(set, count [, numeric expression]) keeping count tuples: the first/last ones of the set
 * without expression, the highest/lowest values of the expression otherwise.
 */
public abstract class OlapCountBoundedSortedTuplesFunction extends OlapBoundedSortedTuplesFunction {
    /**
     * Set, count and an optional numeric expression; the expression at position 2 is a lambda
     * evaluated for each tuple.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // Count and expression are read as values; the set at position 0 keeps the default
            // type.
            return pos >= 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapCountBoundedSortedTuplesFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Keeps count tuples of the set without evaluating any expression; count is never negative
     * when called from here.
     */
    protected abstract OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count);

    /**
     * The bounded structure that keeps count tuples by value, with strings ordered by the given
     * comparator; count is at least 1 when called from here.
     */
    protected abstract OlapCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count);

    /**
     * No structure (hence an empty result) for a count of zero or less.
     */
    @Nullable
    @Override
    protected OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode lambdaArg) {
        int count = args.toNumeric(context, 1).intValue();
        // A null structure stands for an empty result, so a count of 0 or -5 skips the expression
        // evaluation entirely.
        if (count <= 0) {
            return null;
        }
        return createSortedTuples(context.getSchema().getLocalizedStringComparator(), count);
    }

    /**
     * The form without numeric expression.
     */
    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0);
        int count = args.toNumeric(context, 1).intValue();
        // A negative count is passed on as 0, for example -3 becomes 0, so subclasses never see a
        // negative count.
        return doEvalWithNoSorting(set, Math.max(0, count));
    }
}
