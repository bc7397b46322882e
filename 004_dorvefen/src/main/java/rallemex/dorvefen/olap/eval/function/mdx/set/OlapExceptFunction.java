package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Except(set1, set2 [, ALL]): the tuples of set1 that are not in set2, in set1 order; the
 * duplicates of set1 are removed unless ALL is given.
 */
public class OlapExceptFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Except";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
		@Override
		public boolean isOption(int pos) {
			return pos == 2;
		}
	};

	public OlapExceptFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		boolean all = !args.isMissingArg(2) && args.toOption(context, 2, OlapOption.ALL) == OlapOption.ALL;
		// Membership relies on OlapTuple equality and hash codes.
		Set<OlapTuple> excluded = new HashSet<>(args.toSet(context, 1).asTupleList().getTuples());
		Set<OlapTuple> kept = new HashSet<>();
		List<OlapTuple> res = new ArrayList<>();
		for(OlapTuple tuple : args.toSet(context, 0).asTupleList().getTuples()) {
			// kept.add is false for a repeated tuple, so without ALL only the first occurrence is
			// kept; with ALL it is never called. Set1 {a, b, a, c} minus {c} gives {a, b}, and {a,
			// b, a} with ALL.
			if(!excluded.contains(tuple) && (all || kept.add(tuple))) {
				res.add(tuple);
			}
		}
		return OlapSetFactory.instance(res);
	}
}
