/*
 * Builds a set of two-tuple combinations from one or two sets. Each argument is first checked for
 * MDX null, which returns an empty set; otherwise it is turned into a tuple list. With one
 * argument the set is paired with itself, so each unordered pair of distinct positions appears
 * once. Each pair is joined into a new tuple, and the new tuples are collected into the result
 * set.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage
 *
 * <code>UpperCrossjoin(Set1[, Set2])</code>
 */
public class OlapUpperCrossjoinFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "UpperCrossjoin";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2);

    public OlapUpperCrossjoinFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(final GFContext context, final GFFunctionArgs args) {
        final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
        // A null first set ends evaluation before the second argument is read.
        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        final OlapListTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0).asTupleList();

        final OlapListTupleSet<? extends OlapTuple> set2;
        if (args.size() == 2) {
            final OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "set");
            if (arg1.isMdxNull()) {
                return OlapSetFactory.empty();
            }
            set2 = args.toSet(context, 1).asTupleList();
        } else {
            // With one set, tuples A, B and C yield (A,B), (A,C) and (B,C): that is n(n-1)/2
            // pairs, and no tuple is paired with itself.
            set2 = set1;
        }

        // pairs each tuple of set1 only with the tuples of set2 at a higher position
        List<OlapTuple> newList = new ArrayList<>();
        for (int i = 0; i < set1.size(); i++) {
            OlapTuple tuple1 = set1.getItem(i);
            // With two sets the inner index still starts past i, so sets of sizes 3 and 2 give
            // only one pair: item 0 of set1 with item 1 of set2.
            for (int j = i + 1; j < set2.size(); j++) {
                OlapTuple tuple2 = set2.getItem(j);
                OlapTuple newTuple = OlapTupleFactory.instance(
                        args.getErrorContext(context),
                        args.getTupleDimensionalityCache(context), null, new OlapTuple[]{tuple1, tuple2});
                newList.add(newTuple);
            }
        }

        return OlapSetFactory.instance(newList);
    }
}
