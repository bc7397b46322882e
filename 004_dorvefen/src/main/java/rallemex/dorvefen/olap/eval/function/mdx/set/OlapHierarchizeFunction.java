package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.member.OlapMemberRank;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Hierarchize(set [, POST]): the tuples in the order of the hierarchies, member by member: a
 * parent before its children (after them with POST), siblings in their hierarchy order.
 * Duplicates are kept.
 */
public class OlapHierarchizeFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Hierarchize";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
		@Override
		public boolean isOption(int pos) {
			return pos == 1;
		}
	};

	public OlapHierarchizeFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		boolean post = !args.isMissingArg(1) && args.toOption(context, 1, OlapOption.POST) == OlapOption.POST;
		OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);

		List<RankedTuple> ranked = new ArrayList<>();
		OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
		tuples.reset();
		OlapTuple tuple;
		while((tuple = tuples.next()) != null) {
			// Each tuple's ranks are computed once here, not in every comparison.
			ranked.add(new RankedTuple(tuple, post));
		}
		// a stable sort: equal tuples stay in set order
		ranked.sort(RankedTuple::compareTo);

		List<OlapTuple> res = new ArrayList<>(ranked.size());
		for(RankedTuple rankedTuple : ranked) {
			res.add(rankedTuple.tuple);
		}
		return OlapSetFactory.instance(res);
	}

	/**
	 * A tuple with the hierarchy positions of its members (computed once for the sort).
	 */
	private static class RankedTuple implements Comparable<RankedTuple> {
		private final OlapTuple tuple;
		private final OlapMemberRank[] ranks;
		private final boolean post;

		RankedTuple(OlapTuple tuple, boolean post) {
			this.tuple = tuple;
			this.post = post;
			// One rank per member position.
			this.ranks = new OlapMemberRank[tuple.getMemberCount()];
			for(int ii = 0; ii < ranks.length; ii++) {
				ranks[ii] = tuple.getMember(ii).getRank();
			}
		}

		@Override
		public int compareTo(RankedTuple other) {
			// Members are compared position by position over the shorter of the two tuples, and
			// the first difference decides; equal ranks everywhere give 0.
			for(int ii = 0; ii < ranks.length && ii < other.ranks.length; ii++) {
				int comp = ranks[ii].compareTo(other.ranks[ii]);
				if(comp != 0) {
					// in post-order an ancestor (first in the rank order) comes after its descendants
					if(post && (tuple.getMember(ii).isAncestor(other.tuple.getMember(ii)) || other.tuple.getMember(ii).isAncestor(tuple.getMember(ii)))) {
						// Only ancestor and descendant pairs are reversed; unrelated members keep
						// rank order. With POST, [All], [A] and [A1] come out as [A1], [A], [All].
						return -comp;
					}
					return comp;
				}
			}
			return 0;
		}
	}
}
