/*
 * Represents a row whose many-to-many lookup found no entry for its key; it is always unresolved
 * and only reports why, while every mutator, iteration and the hierarchy query throw a programming
 * error.
 */
package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.OlapBuilderM2M;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.IOlapBuilderFactMemberLineSolverIter;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderFactM2MMissingKeyLineSolver implements IOlapBuilderFactMemberLineSolver {

	private final OlapBuilderM2M   m2m;
	private final OlapMember[]     lookupMembers;

	OlapBuilderFactM2MMissingKeyLineSolver(OlapBuilderM2M m2m, OlapMember[] lookupMembers) {
		this.m2m = m2m;
		// The array is kept by reference, so the message shows its contents at the time the
		// message is built.
		this.lookupMembers = lookupMembers;
	}

	@Override
	public String unresolvedMessage() {
		// Names the mapping cube and lists the key members by unique name in braces, for example {
		// m1, m2 }.
		return "in M2M cube [" + m2m.getDefinition().getM2m().getCubeName() + "] missing key for members " +
				Arrays.stream(lookupMembers)
						.map(m -> m.getUniqueName(OlapNameContext.DEFAULT_VALUES))
						.collect(Collectors.joining(", ", "{ ", " }"));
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
		return true;
	}

	@Override
	public IOlapBuilderFactMemberLineSolverIter iter() {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public boolean mightHaveMultipleMembersByHierarchy() {
		throw new CdShouldNotBeHereProgrammingException();
	}

}
