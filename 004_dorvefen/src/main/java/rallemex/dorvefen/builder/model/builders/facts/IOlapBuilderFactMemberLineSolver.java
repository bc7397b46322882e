/*
 * Resolves a fact row's members through a many-to-many mapping. A line solver holds one row's
 * members per dimension slot, filled through set and read back through iter. newLineSolver scans
 * those members, picks one per source dimension of the given solver and looks that key up in the
 * mapping. Extra members on a dimension cause one lookup per combination, and a key with no entry
 * yields an unresolved solver instead of a result.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderM2M;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderFactMemberLineSolver {

	/**
	 * Puts several members into slot idx; callers must keep the returned solver, which may be a
	 * different object from this one.
	 */
	public IOlapBuilderFactMemberLineSolver set(int idx, OlapMember[] members);

	public void set(int idx, @Nullable OlapMember member);

	public boolean isUnresolved();

	public default String unresolvedMessage() {
		return "";
	}

	public IOlapBuilderFactMemberLineSolverIter iter();

	/**
	 * Members are matched to lookup dimensions by identity. The first member seen for a dimension
	 * goes into lookupMembers, and later ones go into moreMembers, which is created only when
	 * needed. A dimension with no member at all is a programming error.
	 */
	public default IOlapBuilderFactMemberLineSolver newLineSolver(OlapBuilderContext context, OlapBuilderBaseFactBuilder builder, OlapBuilderFactBuilder.Solver solver) {
		List<OlapDimension> lookupDimensions = solver.getFrom();

		IOlapBuilderFactMemberLineSolverIter iter = iter();

		OlapMember[] lookupMembers = new OlapMember[lookupDimensions.size()];
		List<OlapMember>[] moreMembers = null;

		while (iter.hasNext()) {
			OlapMember member = iter.next();
			for (int i = 0; i < lookupDimensions.size(); i++) {
				OlapDimension dimension = lookupDimensions.get(i);
				if (member.getDimension() == dimension) {
					if (lookupMembers[i] == null)
						lookupMembers[i] = member;
					else {
						if (moreMembers == null)
							moreMembers = new List[lookupDimensions.size()];
						if (moreMembers[i] == null)
							moreMembers[i] = new ArrayList<>();
						moreMembers[i].add(member);
					}
				}
			}
		}
		for (int i = 0; i < lookupMembers.length; i++) {
			if (lookupMembers[i] == null)
				throw new CdShouldNotBeHereProgrammingException("missing member for dimension " + lookupDimensions.get(i));
		}

		OlapBuilderM2M m2m = solver.getM2m();
		// With one member per dimension the key is that list in lookup-dimension order; a hit
		// wraps this solver so its own members are iterated after the mapped ones.
		if (moreMembers == null) {
			ArrayList<OlapMember> values = m2m.get(Arrays.asList(lookupMembers));
			if (values == null)
				return new OlapBuilderFactM2MMissingKeyLineSolver(m2m, lookupMembers);
			return new OlapBuilderFactMemberM2MLineSolver(this, values);
		} else
			return _doMultiLine(context, builder, lookupMembers, moreMembers, m2m);
	}

	public default @Nullable IOlapBuilderFactMemberLineSolver _doMultiLine(
			OlapBuilderContext context,
			OlapBuilderBaseFactBuilder builder,
			OlapMember[] lookupMembers,
			List<OlapMember>[] moreMembers,
			OlapBuilderM2M m2m) {

		Set<OlapMember> members = new HashSet<>();

		int[] size = new int[moreMembers.length];
		int combinationNumber = 1;
		for (int i = 0; i < moreMembers.length; i++) {
			size[i] = moreMembers[i] == null ? 1 : 1 + moreMembers[i].size();
			combinationNumber *= size[i];
		}

		OlapMember[] nKeys = new OlapMember[lookupMembers.length];
		// Decodes i as a mixed-radix number with digit k in base size[k], where digit 0 means the
		// primary member; for sizes [2,1,3], six combinations exist, and i=4 gives 4%2=0,
		// (4/2)%1=0, (4/2)%3=2, picking moreMembers[2].get(1).
		for (int i = 0; i < combinationNumber; i++) {
			int j = 1;
			for (int k = 0; k < lookupMembers.length; k++) {
				int listSize = size[k];
				int indexInList = (i / j) % listSize;
				nKeys[k] = indexInList == 0 ? lookupMembers[k] : moreMembers[k].get(indexInList - 1);
				j *= listSize;
			}
			ArrayList<OlapMember> values = m2m.get(Arrays.asList(nKeys));
			// The first combination without a mapping entry stops the loop and makes the whole row
			// unresolved.
			if (values == null)
				return new OlapBuilderFactM2MMissingKeyLineSolver(m2m, nKeys);

			members.addAll(values);
		}

		return new OlapBuilderFactMemberM2MLineSolver(this, new ArrayList<>(members));
	}

	public boolean mightHaveMultipleMembersByHierarchy();
}
