/*
 * Holds a row whose dimension slots may each carry several members, stored as a jagged array with
 * one member array per slot. It is built from a single-line solver's tuple when a slot receives
 * several members, and iter walks every member of every slot in slot order.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderFactMemberMultipleLineSolver implements IOlapBuilderFactMemberLineSolver {

	private final List<OlapDimension> multiLineDimensions = new ArrayList<>();
	private final OlapMember[][]      tuples;

	private boolean unresolved;

	OlapBuilderFactMemberMultipleLineSolver(OlapMember[] tuple, int idx, OlapMember[] members, boolean unresolved) {
		this.unresolved = unresolved;
		tuples = new OlapMember[tuple.length][];
		// Copies each slot into a one-element array, stopping at the first empty slot.
		for (int i = 0; i < tuple.length; i++) {
			OlapMember member = tuple[i];
			if (member == null)
				break;
			tuples[i] = new OlapMember[] { member };
		}
		tuples[idx] = members;
		setupMultiLineDimension(members);
	}

	private void setupMultiLineDimension(OlapMember[] members) {
		// Only a slot with more than one member is recorded, using the dimension of its first
		// non-null member.
		if (members.length > 1) {
			for (int ii = 0; ii < members.length; ii++) {
				OlapMember member = members[ii];
				if (member != null) {
					multiLineDimensions.add(member.getDimension());
					return;
				}
			}
		}
	}

	@Override
	public IOlapBuilderFactMemberLineSolver set(int idx, OlapMember[] members) {
		tuples[idx] = members;
		setupMultiLineDimension(members);
		return this;
	}

	@Override
	public void set(int idx, @Nullable OlapMember member) {
		// Once a null member is set, the row stays unresolved.
		if (member == null)
			unresolved = true;
		tuples[idx] = new OlapMember[] { member };
	}

	@Override
	public boolean isUnresolved() {
		return unresolved;
	}

	@Override
	public IOlapBuilderFactMemberLineSolverIter iter() {
		return new IOlapBuilderFactMemberLineSolverIter() {
			int tuplesIdx = 0;
			int posInTuple = -1;

			@Override
			public boolean hasNext() {
				if (tuplesIdx >= tuples.length)
					return false;
				else {
					// hasNext itself advances the position and moves past exhausted slots, so next
					// only reads and must follow a hasNext call; for slots [[a],[b,c]] the
					// iteration yields a, b, c.
					posInTuple++;
					if (posInTuple >= tuples[tuplesIdx].length) {
						tuplesIdx++;
						posInTuple = -1;
						return hasNext(); // tail recursive can be optimized
					}
					return true;
				}
			}

			@Override
			public OlapMember next() {
				return tuples[tuplesIdx][posInTuple];
			}
		};
	}

	@Override
	public boolean mightHaveMultipleMembersByHierarchy() {
		return true;
	}

}
