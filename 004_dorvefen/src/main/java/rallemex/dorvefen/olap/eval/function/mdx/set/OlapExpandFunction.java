/*
 * Produces, lazily through iterators, the members that getChildrenR yields for each input member,
 * or for each member of each input tuple. evalForCluster returns an empty set for an MDX null
 * argument and wraps a lone member as a one-element set. A members crossjoin is first asked to
 * rewrite itself by expanding every member axis. When that is not possible, sets of one hierarchy
 * or of unknown dimensionality go through ExpandIterator. Wider tuple sets go through
 * ExpandTupleIterator, which rebuilds each tuple as a crossjoin of single-member sets and expands
 * each axis with ExpandIterator.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.collection.OlapIterable;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapExpandFunction extends OlapMdxNavigationFunction {
	public static final String NAME = "Expand";

	/**
	 * Takes exactly one argument; the switch has only a default branch, so every position keeps
	 * the parent's argument type.
	 */
	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
		@Override
		public OlapFunctionArgumentType getType(int pos) {
			switch (pos) {
				default:
					return super.getType(pos);
			}
		}
	};

	public OlapExpandFunction() {
		super(NAME, ARGS);
	}

	@Override
	public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
		OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");
		// An MDX null input short-circuits to an empty set before any conversion to member or set
		// is tried.
		if(arg0.isMdxNull()) {
			return OlapSetFactory.empty();
		}

		OlapTupleSet<? extends OlapTuple> set;
		// A single member skips the crossjoin path and is treated as a one-hierarchy set below.
		OlapMember member = args.toMemberIfApplicable(context, 0);
		if(member != null) {
			set = OlapSetFactory.instance(new OlapMember[]{member});
		} else {
			set = args.toSet(context, 0);
			// decorateMemberCrossjoin can return null; the code then falls through to the generic
			// iterator paths. The member filter is fetched inside the lambda, once for each axis
			// that gets decorated.
			if(set.isMembersCrossjoin()) {
				OlapTupleSet<? extends OlapTuple> expanded = set.decorateMemberCrossjoin(memberSet -> new ExpandIterator(memberSet, args.getMemberFilter(context)));
				if(expanded != null) {
					return expanded;
				}
			}
		}

		OlapMemberFilter filter = args.getMemberFilter(context);
		// A null dimensionality counts as one hierarchy, and onMemberSet then casts the iterator
		// to members, so only sets that hold members may reach it.
		if(set.getTupleDimensionality() == null || set.getTupleDimensionality().cardinality() == 1) {
			return onMemberSet(set, filter);
		}

		OlapTupleFilter tupleFilter = args.getTupleFilter(context);
		// A crossjoin context is built from the statement and prepare contexts; every per-tuple
		// crossjoin in ExpandTupleIterator shares it.
		OlapFastCrossjoinContext cjContext = new OlapFastCrossjoinContext(context.getStatementExecutionContext(), context.getPrepareContext(), S_NonEmptyBehavior.one());
		return onTupleSet(set, filter, tupleFilter, cjContext);
	}

	@NotNull
	private static OlapTupleSet<OlapMember> onMemberSet(OlapTupleSet<? extends OlapTuple> set, OlapMemberFilter filter) {
		return OlapSetFactory.instance(new ExpandIterator((OlapIterator<OlapMember>) set.getIterator(false), filter));
	}

	private OlapNonScalarEntity onTupleSet(OlapTupleSet<? extends OlapTuple> set, OlapMemberFilter filter, OlapTupleFilter tupleFilter, OlapFastCrossjoinContext context) {
		return OlapSetFactory.instance(new ExpandTupleIterator(set.getIterator(false), filter, tupleFilter, context));
	}

	private static class ExpandTupleIterator extends OlapBaseIterator<OlapTuple> {
		private final OlapIterator<? extends OlapTuple> iterator;
		private final OlapFastCrossjoinContext          cjContext;
		private final OlapTupleFilter                   tupleFilter;
		private final OlapMemberFilter                  memberFilter;

		/**
		 * Holds the expansion of the current input tuple; null means the next tuple must be
		 * fetched and expanded.
		 */
		private OlapBaseIterator<OlapTuple> currentTupleIter;

		public ExpandTupleIterator(OlapIterator<? extends OlapTuple> iterator, OlapMemberFilter filter, OlapTupleFilter tupleFilter, OlapFastCrossjoinContext cjContext) {
			this.iterator = iterator;
			this.tupleFilter = tupleFilter;
			this.memberFilter = filter;
			this.cjContext = cjContext;
		}

		@Nullable
		@Override
		protected OlapTuple safeNext() {
			if(currentTupleIter == null) {
				currentTupleIter = nextTupleIter();
			}

			if(currentTupleIter == null) {
				return null;
			}

			// When the current tuple's expansion runs out, it is dropped and safeNext recurses to
			// move on to the next input tuple; null is returned only once the source is exhausted.
			OlapTuple next = currentTupleIter.next();
			if(next == null) {
				currentTupleIter = null;
				return safeNext();
			}

			return next;
		}

		private OlapBaseIterator<OlapTuple> nextTupleIter() {
			OlapTuple tuple = iterator.next();
			if(tuple == null) {
				return null;
			}

			List<OlapIterable<OlapTuple>> tupleAsSet = new ArrayList<>();
			// Each member becomes its own single-member set, and the predicate accepts every
			// member. For example, tuple (a, b) becomes the crossjoin {a} × {b}, and each axis is
			// then wrapped by ExpandIterator.
			tuple.forEach(member -> tupleAsSet.add(OlapSetFactory.instance(member)), m -> true);
			OlapFastCrossjoinIterator cj = new OlapFastCrossjoinIterator(cjContext, tupleAsSet, tupleFilter);
			return cj.decorateMemberCrossjoin(m -> new ExpandIterator(m, memberFilter));
		}

		@Override
		public void reset() {
			// Rewinds the source and discards the partly read expansion, so the next call starts
			// again from the first tuple.
			iterator.reset();
			currentTupleIter = null;
		}

		@Override
		public OlapIterator<OlapTuple> newInstance() {
			// The copy runs over a fresh instance of the source and shares the filters and
			// crossjoin context.
			return new ExpandTupleIterator(iterator.newInstance(), memberFilter, tupleFilter, cjContext);
		}

		@Override
		@Nullable
		public OlapTupleDimensionality getTupleDimensionality() {
			// Expansion keeps the hierarchies of each tuple, so the source's dimensionality is
			// reported unchanged.
			return iterator.getTupleDimensionality();
		}

		@Override
		public boolean mightHaveCalcMember() {
			return iterator.mightHaveCalcMember();
		}
	}

	private static class ExpandIterator extends OlapBaseIterator<OlapMember> {
		private final OlapIterator<OlapMember> memberSet;
		private final OlapMemberFilter         memberFilter;

		/**
		 * Holds the members of the current base member's expansion; it is null between base
		 * members.
		 */
		private OlapIterator<OlapMember> currentBase;

		public ExpandIterator(OlapIterator<OlapMember> memberSet, @Nullable OlapMemberFilter memberFilter) {
			this.memberSet = memberSet;
			this.memberFilter = memberFilter;
		}

		@Nullable
		@Override
		protected OlapMember safeNext() {
			if(currentBase == null) {
				OlapMember nextBaseMember = memberSet.next();
				if(nextBaseMember == null) {
					return null;
				}

				// The iterator from getChildrenR is reset before its first read and is filtered by
				// memberFilter, which may be null.
				currentBase = nextBaseMember.getChildrenR(memberFilter, null, true);
				currentBase.reset();
			}

			OlapMember next = currentBase.next();
			if(next == null) {
				// An empty or finished expansion moves on to the next base member by recursion, so
				// base members without results add nothing.
				currentBase = null;
				return safeNext();
			}
			return next;
		}

		@Override
		public void reset() {
			memberSet.reset();
			currentBase = null;
		}

		@Override
		public OlapIterator<OlapMember> newInstance() {
			return new ExpandIterator(memberSet.newInstance(), memberFilter);
		}

		@Override
		@Nullable
		public OlapTupleDimensionality getTupleDimensionality() {
			return memberSet.getTupleDimensionality();
		}

		@Override
		public boolean mightHaveCalcMember() {
			return memberSet.mightHaveCalcMember();
		}
	}
}
