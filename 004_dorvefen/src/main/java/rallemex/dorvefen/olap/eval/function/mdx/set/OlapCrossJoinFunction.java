package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.List;

/**
 * CrossJoin(set1, set2 [, set3...]): the tuples made of a tuple of each set, iterated by the fast
 * crossjoin (the sets are read once, the combinations are built while iterating); the
 * combinations of members of one dimension that have no fact together are left out.
 */
public class OlapCrossJoinFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "CrossJoin";

	/**
	 * Two sets at least, with no upper bound on their number.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE);

	public OlapCrossJoinFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		// Every argument is evaluated as a set, once and in argument order, before any combination
		// is built.
		List<OlapIterable<? extends OlapTuple>> sets = new ArrayList<>(args.size());
		for(int ii = 0; ii < args.size(); ii++) {
			sets.add(args.toSet(context, ii));
		}

		OlapFastCrossjoinContext cjContext = new OlapFastCrossjoinContext(context.getStatementExecutionContext(), context.getPrepareContext(), S_NonEmptyBehavior.one());
		// The iterator builds the combinations lazily; the call's tuple filter is handed to it
		// together with the sets.
		return OlapSetFactory.instance(new OlapFastCrossjoinIterator(cjContext, sets, args.getTupleFilter(context)));
	}
}
