/*
 * Wraps a row's solver after a successful many-to-many lookup, yielding the mapped members first
 * and then the wrapped solver's own members; it is always resolved and rejects further set calls.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderFactMemberM2MLineSolver implements IOlapBuilderFactMemberLineSolver {

	private final IOlapBuilderFactMemberLineSolver lineSolver;
	private final List<OlapMember> m2mMembers;

	public OlapBuilderFactMemberM2MLineSolver(IOlapBuilderFactMemberLineSolver lineSolver, List<OlapMember> m2mMembers) {
		this.lineSolver = lineSolver;
		this.m2mMembers = m2mMembers;
	}

	@Override
	public IOlapBuilderFactMemberLineSolver set(int idx, OlapMember[] members) {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public void set(int idx, @Nullable OlapMember member) {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public boolean isUnresolved() {
		return false;
	}

	@Override
	public IOlapBuilderFactMemberLineSolverIter iter() {
		return new IOlapBuilderFactMemberLineSolverIter() {
			// Each iter call creates a fresh inner iterator, so every returned iterator restarts
			// both sources.
			IOlapBuilderFactMemberLineSolverIter iter = lineSolver.iter();
			boolean onFirst;
			int idx = 0;

			@Override
			public boolean hasNext() {
				// onFirst is recomputed here, so hasNext must come before every next; with an
				// empty list (size - 1 = -1) only the wrapped members are returned.
				onFirst = idx <= m2mMembers.size() - 1;
				return onFirst || iter.hasNext();
			}

			@Override
			public OlapMember next() {
				if (onFirst)
					return m2mMembers.get(idx++);
				else
					return iter.next();
			}
		};
	}

	@Override
	public boolean mightHaveMultipleMembersByHierarchy() {
		return true;
	}

}
