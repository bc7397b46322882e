package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.IOlapSortedVTuples;
import rallemex.dorvefen.collection.OlapSortedVTuplesMT;
import rallemex.dorvefen.collection.OlapUnboundedSortedVTuples;
import rallemex.dorvefen.collection.OlapVTuple;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapOrderApplyLambdaPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFOrderApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.lambda.OlapLambdaCallbackMode;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Order(set, expression [, ASC | DESC | BASC | BDESC]): the tuples sorted on the expression. BASC
 * and BDESC break the hierarchy; ASC (the default) and DESC keep it: a member comes before its
 * descendants and siblings are sorted among themselves, on their own values (ancestors missing
 * from the set are evaluated for that).
 */
public class OlapOrderFunction extends OlapNonScalarEntityFunction {
	public static final String NAME = "Order";

	public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
		@Override
		public boolean isLambda(int pos) {
			// Position 1 is the sort expression, evaluated for each tuple of the set. Position 0
			// is the set itself.
			return pos == 1;
		}

		@Override
		public boolean isOption(int pos) {
			return pos == 2;
		}

		@Override
		public OlapFunctionArgumentType getType(int pos) {
			// The sort expression is evaluated as a value, numeric or string, as the callback's
			// expected type also states.
			return pos == 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
		}
	};

	public OlapOrderFunction() {
		super(NAME, ARGS);
	}

	@Override
	protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
		return new OlapOrderApplyLambdaPreparedInstr(callInstr, args, this, pArgs, Callback::new);
	}

	static class Callback extends GFApplyLambdaCallback<GFOrderApplyLambdaNode> {
		private boolean descending;
		private boolean hierarchical;
		private Comparator<String> stringComparator;

		/**
		 * BASC, BDESC: the tuples sorted as their values arrive.
		 */
		@Nullable
		private volatile IOlapSortedVTuples<OlapScalarEntity> sorted;

		/**
		 * ASC, DESC: the tuples in set order, and the values of the first members of the tuples and
		 * of their ancestors (each evaluated alone).
		 */
		private final List<OlapVTuple<OlapScalarEntity>> tuples = new ArrayList<>();
		private final Map<OlapMember, OlapScalarEntity> memberValues = new HashMap<>();
		private GFLambdaTupleEvaluator lambdaTupleEvaluator;
		private GFMiniTupleEvaluator miniTupleEvaluator;

		Callback(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, int limit) {
			super(functionCallInstr, functionCallArgInstrs, function, "numeric_expression|string_expression");
		}

		@Override
		public void init(GFContext context, OlapTupleSet set, GFOrderApplyLambdaNode lambdaArg, GFFunctionArgs args) {
			OlapOption option = lambdaArg.getOption(context, args);
			// A missing option (null) gives ascending and hierarchical, which is ASC.
			descending = option == OlapOption.DESC || option == OlapOption.BDESC;
			hierarchical = option != OlapOption.BASC && option != OlapOption.BDESC;

			stringComparator = context.getSchema().getLocalizedStringComparator();
			// Only BASC and BDESC can sort while values arrive. The hierarchical order needs every
			// tuple before comparing, so a null sorted marks that mode throughout.
			sorted = hierarchical ? null : new OlapUnboundedSortedVTuples(descending ? OlapVTuple.DESC_COMPARATOR(stringComparator) : OlapVTuple.ASC_COMPARATOR(stringComparator));
		}

		/**
		 * The hierarchical order evaluates the ancestors of the tuples as they come: one thread.
		 */
		@Override
		public OlapLambdaCallbackMode processingMode() {
			return hierarchical ? OlapLambdaCallbackMode.SEQUENTIAL : OlapLambdaCallbackMode.PARALLEL;
		}

		@Override
		public void initX(GFContext context, boolean parallel, OlapTupleSet set, GFOrderApplyLambdaNode lambdaArg, GFFunctionArgs args) {
			if (parallel && sorted != null) {
				// This only happens for BASC and BDESC, because hierarchical mode is SEQUENTIAL
				// and keeps sorted null.
				sorted = new OlapSortedVTuplesMT<>(sorted);
			}
		}

		@Override
		public void onBeforeSetBatchEvaluation(GFContext context, GFLambdaTupleEvaluator lambdaTupleEvaluator, GFMiniTupleEvaluator miniTupleEvaluator) {
			this.lambdaTupleEvaluator = lambdaTupleEvaluator;
			this.miniTupleEvaluator = miniTupleEvaluator;
		}

		@Override
		public void onEmptyValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple) {
			// Empty values still take part in the sort as the empty entity, so every tuple of the
			// set stays in the result.
			onValue(context, iTupleOrdinal, iTuple, OlapEmptyEntity.INSTANCE);
		}

		@Override
		public void onScalarValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
			onValue(context, iTupleOrdinal, iTuple, value);
		}

		private void onValue(GFContext context, int iTupleOrdinal, OlapTuple iTuple, OlapScalarEntity value) {
			if (sorted != null) {
				sorted.add(iTuple, value, iTupleOrdinal);
				return;
			}
			tuples.add(new OlapVTuple<>(iTuple, value, iTupleOrdinal));
			OlapMember first = iTuple.getMember(0);
			// The value of a one-member tuple is the value of its member alone, so it is reused
			// rather than evaluated again.
			if (iTuple.getMemberCount() == 1) {
				memberValues.put(first, value);
			}
			// Each ancestor up to the root is evaluated once, alone, with an empty set and ordinal
			// -1. Sibling comparisons need values for ancestors missing from the set. This relies
			// on onBeforeSetBatchEvaluation having set the evaluators.
			for (OlapMember member = first; member != null; member = member.getParent()) {
				if (!memberValues.containsKey(member)) {
					memberValues.put(member, lambdaTupleEvaluator.evaluateAsScalar(context, miniTupleEvaluator, OlapSetFactory.empty(), member, -1));
				}
			}
		}

		@Override
		public OlapEntity onDone(GFContext context) {
			if (sorted != null) {
				return sorted.asSet();
			}
			// The sort runs on a copy, so tuples keeps set order.
			List<OlapVTuple<OlapScalarEntity>> ordered = new ArrayList<>(tuples);
			ordered.sort(this::compareHierarchically);
			List<OlapTuple> res = new ArrayList<>(ordered.size());
			for (OlapVTuple<OlapScalarEntity> vTuple : ordered) {
				res.add(vTuple.tuple);
			}
			return OlapSetFactory.instance(res);
		}

		/**
		 * From the root down, the first members of the two tuples are compared where their
		 * ancestors part: an ancestor comes before its descendants, two siblings in the order of
		 * their values (then of the hierarchy); tuples of the same first member in the order of
		 * their values (then of the set).
		 */
		private int compareHierarchically(OlapVTuple<OlapScalarEntity> vt1, OlapVTuple<OlapScalarEntity> vt2) {
			List<OlapMember> path1 = pathFromRoot(vt1.tuple.getMember(0));
			List<OlapMember> path2 = pathFromRoot(vt2.tuple.getMember(0));
			int depth = 0;
			while (depth < path1.size() && depth < path2.size() && path1.get(depth).equals(path2.get(depth))) {
				depth++;
			}
			// Both tuples have the same first member. Ties on value fall back to set position, so
			// equal values keep set order in ASC and DESC alike.
			if (depth == path1.size() && depth == path2.size()) {
				int comp = compareValues(vt1.value, vt2.value);
				return comp != 0 ? comp : Integer.compare(vt1.pos, vt2.pos);
			}
			// One path is a prefix of the other, so the ancestor, with the shorter path, comes
			// first in either direction. For example, [All, 2020] comes before [All, 2020, Q1].
			if (depth == path1.size() || depth == path2.size()) {
				return Integer.compare(path1.size(), path2.size());
			}
			OlapMember sibling1 = path1.get(depth);
			OlapMember sibling2 = path2.get(depth);
			// Both siblings have values, because onValue evaluated every ancestor of every first
			// member.
			int comp = compareValues(memberValues.get(sibling1), memberValues.get(sibling2));
			return comp != 0 ? comp : OlapMember.RANK_COMPARATOR.compare(sibling1, sibling2);
		}

		private int compareValues(OlapScalarEntity value1, OlapScalarEntity value2) {
			// Descending swaps the operands rather than negating, so equal values still give 0 and
			// reach the tie-breakers.
			return descending ? OlapScalarOperators.compare(stringComparator, value2, value1) : OlapScalarOperators.compare(stringComparator, value1, value2);
		}

		private static List<OlapMember> pathFromRoot(OlapMember member) {
			List<OlapMember> path = new ArrayList<>();
			for (OlapMember ancestor = member; ancestor != null; ancestor = ancestor.getParent()) {
				// Inserting at the head puts the root first and the member itself last.
				path.add(0, ancestor);
			}
			return path;
		}
	}
}
