/*
 * Loads one category member: init rejects cycles among category members, creates children when the
 * properties ask for them, computes the member's fact dimensionality and then registers it to the
 * cluster. Subclasses supply the tuple sets through forEachTupleSet, say whether all of them share
 * one dimensionality and say whether the member is an "other" category. The constructor checks
 * that the member and its parent belong to the same hierarchy.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdSetList;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractCategoryMemberLogic {

	protected final OlapCategoryMember categoryMember;

	public OlapAbstractCategoryMemberLogic(OlapCategoryMember categoryMember) {
		this.categoryMember = categoryMember;
		// The check runs at construction, so a logic is never built for a member whose parent lies
		// in another hierarchy.
		sanityCheck();
	}

	private void sanityCheck() {
		OlapMember parent = categoryMember.getParent();
		// sanity check
		if (parent != null && parent.getHierarchy() != categoryMember.getHierarchy()) {
			throw new RuntimeException("internal error : both category members should belong to the same hierarchy");
		}
	}

	/**
	 * Order matters: cycles are rejected before children are created, and dimensionality is
	 * computed from the tuples before the member is registered.
	 */
	public void init(OlapMdxStatementExecutionContext context) {
		CdSetList<OlapCategoryMember> tree = new CdSetList<>();
		tree.add(categoryMember);
		checkCycle(tree);

		OlapCategoryMemberProperties properties = categoryMember.getProperties();

		// computing children if needed
		if (properties.addChildren()) {
			categoryMember.resetOnDemandChildren();
			createChildren();
		}

		// dimensionality determination at the end of loading
		calculateDimensionality();

		categoryMember.registerToCluster(context);
	}

	/**
	 * Depth-first walk: tree holds the path from the root member to the current one, and a
	 * category member met again on that path raises CATEGORY_CYCLE. Each child gets its own copy
	 * of the path, so one member reached through two separate branches is not a cycle. For
	 * example, if A holds B and B holds A, the path is [A, B] when A is met, and the call fails.
	 */
	protected void checkCycle(CdSetList<OlapCategoryMember> tree) {
		// children are collected first and explored after the tuple iteration
		final Set<OlapCategoryMember> children = new HashSet<>();
		forEachTupleSet((index, tuple) -> {
			for (int i = 0; i < tuple.getMemberCount(); i++) {
				OlapMember member = tuple.getMember(i);
				if (member instanceof OlapCategoryMember) {
					OlapCategoryMember categoryMember = (OlapCategoryMember) member;
					if (tree.contains(categoryMember)) {
						throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.CATEGORY_CYCLE, ONames.uname4Log(categoryMember), ONames.name4Log(tree));
					} else {
						children.add(categoryMember);
					}
				}
			}
			return true;
		});

		for (OlapCategoryMember child : children) {
			CdSetList<OlapCategoryMember> newTree = new CdSetList<>(tree);
			newTree.add(child);
			child.getLogic().checkCycle(newTree);
		}
	}

	protected void createChildren() {
		// Children on the same level are created under one lock, so concurrent loads do not
		// interleave their child creation on that level.
		synchronized (categoryMember.getLevel()) {
			forEachTupleSet((index, tuple) -> {
				categoryMember.createChild(tuple);
				return true;
			});
		}
	}

	protected void calculateDimensionality() {
		// When every tuple set has the same dimensionality, the action returns false after the
		// first tuple, because one tuple then gives the whole result.
		boolean apply2all = !sameTupleSetDimensionality();
		forEachTupleSet((index, tuple) -> {
			categoryMember.setFactDimensionality(tuple);
			return apply2all;
		});
	}

	@Nullable
	public OlapSubCubeEntity getSubCube() {
		return null;
	}

	@Nullable
	public OlapIterator<? extends OlapTuple> getTupleIterator() {
		return null;
	}

	protected abstract boolean sameTupleSetDimensionality();

	protected abstract void forEachTupleSet(CdActionEx<OlapTuple> action);

	public abstract boolean isOther();
}
