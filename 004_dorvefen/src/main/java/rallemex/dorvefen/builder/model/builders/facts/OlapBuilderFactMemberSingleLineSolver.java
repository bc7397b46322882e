/*
 * Holds one fact row as a fixed array with one member slot per dimension, filled by set and read
 * in slot order by iter, nulls included. A null member marks the row unresolved for good, and
 * addLine hands the array itself to a many-to-many builder.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderFactMemberSingleLineSolver implements IOlapBuilderFactMemberLineSolver {
	private final OlapMember[] tuple;

	private boolean unresolved;

	/**
	 * Uses the given array directly, so the caller and this solver share its slots.
	 */
	protected OlapBuilderFactMemberSingleLineSolver(OlapMember[] tuple) {
		this.tuple = tuple;
	}

	public OlapBuilderFactMemberSingleLineSolver(int size) {
		this.tuple = new OlapMember[size];
	}

	@Override
	public IOlapBuilderFactMemberLineSolver set(int idx, OlapMember[] members) {
		// Switching to several members for a slot returns a new multi-line solver built from the
		// current tuple and its unresolved state; this object is left unchanged.
		return new OlapBuilderFactMemberMultipleLineSolver(tuple, idx, members, unresolved);
	}

	@Override
	public boolean isUnresolved() {
		return unresolved;
	}

	@Override
	public void set(int idx, @Nullable OlapMember member) {
		if (member == null)
			unresolved = true;
		tuple[idx] = member;
	}

	@Override
	public IOlapBuilderFactMemberLineSolverIter iter() {
		return new IOlapBuilderFactMemberLineSolverIter() {
			private int current = 0;

			@Override
			public boolean hasNext() {
				return current < tuple.length;
			}

			@Override
			public OlapMember next() {
				return tuple[current++];
			}
		};
	}

	@Override
	public boolean mightHaveMultipleMembersByHierarchy() {
		return false;
	}

	/**
	 * Passes the live array, so the builder reads the row's members as they stand at call time.
	 */
	public void addLine(OlapBuilderManyToManyBuilder.Builder builder) {
		builder.addLine(tuple);
	}

}
