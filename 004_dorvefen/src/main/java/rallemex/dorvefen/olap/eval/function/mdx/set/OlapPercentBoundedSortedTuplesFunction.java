package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapSortedVTuples;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;

/**
 * Name(set, value, numeric expression): the tuples, sorted on the expression, whose values add up to the given percentage of the total.
 */
public abstract class OlapPercentBoundedSortedTuplesFunction extends OlapBoundedSortedTuplesFunction {
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3) {
        @Override
        public boolean isLambda(int pos) {
            // The third argument, the numeric expression, is the lambda evaluated for each tuple.
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // The percentage and the expression are both values, not sets.
            return pos >= 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapPercentBoundedSortedTuplesFunction(String name) {
        super(name, ARGS);
    }

    protected abstract OlapSortedVTuples createSortedTuples(double value);

    @Override
    protected OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode lambdaArg) {
        // The percentage is read once for the call, as a double, before any tuple is sorted.
        return createSortedTuples(args.toNumeric(context, 1).doubleValue());
    }

}
