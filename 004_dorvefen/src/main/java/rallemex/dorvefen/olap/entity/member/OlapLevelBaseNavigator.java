/*
 * Iterates the members of the lookup member's level, moving away from it in one direction across
 * the whole hierarchy. It works in three phases: optionally the lookup member itself, then its
 * following siblings under the same parent, then the subtrees of the following brothers of each
 * ancestor, climbing one level at a time. Those subtrees are walked by a children iterator the
 * subclass supplies. A member is returned only if it sits on the lookup level and passes the
 * optional filter, and next returns null when all phases are done. Size and indexed access replay
 * a fresh copy from newInstance, so both cost a full walk.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.OlapIteratorHelper;
import rallemex.dorvefen.collection.olapiterator.OlapChildrenRIterator;
import rallemex.dorvefen.olap.entity.IOlapEntityWithChildren;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.request.request.DorveFenRequest;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapLevelBaseNavigator implements OlapIterator<OlapMember> {

	@Nullable
	protected final OlapMemberFilter tupleFilter;
	protected final OlapLevel lookupLevel;
	protected final OlapMember lookupMember;
	protected final boolean includeFirst;

	private final OlapTupleDimensionality tupleDimensionality;

	/**
	 * Used as the step for every child position, so 1 walks children in order and -1 walks them in
	 * reverse.
	 */
	private final int direction; // 1 or -1

	private boolean algo0Active; // returns lookupMember

	private boolean algo1Active;
	private int algo1Position;               // algo 1
	private IOlapEntityWithChildren algo1Parent;  // algo 1

	private Algo2Iterator algo2Iterator;

	public OlapLevelBaseNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member, boolean includeFirst, int direction) {
		this.tupleFilter = tupleFilter;
		this.lookupMember = member;
		this.direction = direction;
		this.lookupLevel = member.getLevel();
		this.includeFirst = includeFirst;
		this.tupleDimensionality = lookupLevel.getHierarchy().getTupleDimensionality();
		// Puts the phase flags at their start values; a null algo1Parent later means the sibling
		// phase has not been initialised yet.
		reset();
	}

	@Override
	public boolean isCrossjoin() {
		return false;
	}

	@Override
	@Nullable
	public OlapTupleDimensionality getTupleDimensionality() {
		return tupleDimensionality;
	}

	@Override
	public long fastEstimatedSize() {
		return _sizeSlow();
	}

	@Override
	public boolean mightHaveCalcMember() {
		return false;
	}

	@Override
	@Nullable
	public List<OlapMember> tryExtractMeasures(OlapHierarchy measureHierarchy) {
		if (lookupLevel.getHierarchy().isMeasures()) {
			return OlapIteratorHelper.extractTuples(this);
		}
		return Collections.emptyList();
	}

	@Override
	public void reset() {
		algo0Active = includeFirst;
		algo1Active = true;
		algo1Position = -1;
		algo1Parent = null;
		algo2Iterator = null;
	}

	@Override
	@Nullable
	public OlapMember next() {
		// Every call checks for request cancellation before producing a member.
		DorveFenRequest.assertNotCancelled("set-iteration");
		if (algo0Active) {               // only when includeFirst (otherwise algo0Active set to false on reset)
			algo0Active = false;
			return lookupMember;
		}
		if (algo1Active) {        // siblings of lookupMember

			if (algo1Parent == null) {
				initAlgo1();
			}

			// Example: with the lookup member at position 2 of 5 siblings and direction 1, the
			// scan starts at 3 and visits 3 and 4; with direction -1 it starts at 1 and visits 1
			// and 0.
			for (; algo1Position >= 0 && algo1Position < algo1Parent.getChildrenCount(); ) {
				OlapMember potentialMember = algo1Parent.getChild(algo1Position);
				algo1Position += direction;
				if (isAccepting(potentialMember)) {
					return potentialMember;
				}
			}
			// no more siblings

			algo1Active = false; // exit algo1
		}

		// The third phase starts from the lookup member's parent entity; its own following
		// brothers are the first subtree roots.
		if (algo2Iterator == null) {
			algo2Iterator = new Algo2Iterator(getParentEntityWithChildren(lookupMember));
		}
		return algo2Iterator.next();
	}

	private void initAlgo1() {
		IOlapEntityWithChildren parent = getParentEntityWithChildren(lookupMember);
		if (parent != null) {
			algo1Parent = parent;
			algo1Position = algo1Parent.getChildPosition(null, lookupMember);
			algo1Position += direction;
		}
	}

	private IOlapEntityWithChildren getParentEntityWithChildren(OlapMember member) {
		OlapMember parent = member.getParent();
		// A top-level member has no parent member, so the hierarchy serves as its parent entity.
		return parent == null ? member.getHierarchy() : (IOlapEntityWithChildren) parent;
	}

	private boolean isAccepting(OlapMember member) {
		// Level match is by reference, so only members of the exact lookup level object qualify.
		return member.getLevel() == lookupLevel && isSubSelecting(member);
	}

	private boolean isSubSelecting(OlapMember member) {
		return tupleFilter == null || tupleFilter.isAccepting(member);
	}

	@Override
	public boolean _isEmpty() {
		throw new CdProgrammingException("");
	}

	@Override
	public int _sizeSlow() {
		// A separate instance keeps this iterator's position untouched; fastEstimatedSize relies
		// on this too, so it also costs a full walk.
		OlapIterator<OlapMember> iter = newInstance();
		int count = 0;
		while (iter.next() != null) {
			count++;
		}
		return count;
	}

	@Override
	public OlapMember _getSlow(int index) {
		OlapIterator<OlapMember> iter = newInstance();
		int count = 0;
		OlapMember lmember;
		while ((lmember = iter.next()) != null) {
			if (count++ == index) {
				return lmember;
			}
		}
		return null;

	}

	@Override
	public boolean isMemberIterator() {
		return true;
	}

	@Override
	public boolean isMembersCrossjoin() {
		return true;
	}

	@Override
	public boolean isCacheUseless() {
		return false;
	}

	protected abstract OlapChildrenRIterator newChildrenRIterator(OlapMember rootForRIterator, OlapLevel lookupLevel);

	@Override
	public List<List<OlapMember>> asCrossjoinMaterializedTuples() {
		return OlapIterator.asCrossjoinMaterializedTuples(this);
	}

	// members only - children
	private class Algo2Iterator {

		private OlapChildrenRIterator childrenIterator;

		private IOlapEntityWithChildren brotherParent;
		private IOlapEntityWithChildren brother;
		private int nextBrotherPosition;

		public Algo2Iterator(IOlapEntityWithChildren parentMember) {
			// brothers of parentMember

			this.brother = parentMember;
			moveToBrotherParent();
		}

		@Nullable
		public OlapMember next() {
			// Drains the current subtree iterator, skipping members that fail the level or filter
			// check, and moves to the next subtree when it is exhausted; a null iterator ends the
			// walk.
			for (; childrenIterator != null; ) {
				OlapMember member;
				do {
					member = childrenIterator.next();
				} while (member != null && !isAccepting(member));
				if (member != null) {
					return member;
				}
				buildNextRIterator();
			}
			return null;
		}

		private void buildNextRIterator() {
			if (brotherParent != null) {
				// Example: if the current brother sits at position 1 of 3 children, only position
				// 2 is tried. A brother is used as a root only if the filter accepts it, with no
				// level check on the root itself.
				while (nextBrotherPosition >= 0 && nextBrotherPosition < brotherParent.getChildrenCount()) {
					OlapMember rootForRIterator = brotherParent.getChild(nextBrotherPosition);
					nextBrotherPosition += direction;
					if (isSubSelecting(rootForRIterator)) {
						this.childrenIterator = newChildrenRIterator(rootForRIterator, lookupLevel);
						return;
					}
				}
				// When no brothers remain at this level, climb one level so the parent entity's
				// own following brothers are scanned next.
				brother = brotherParent;
				moveToBrotherParent();
			} else {
				// Reaching an entity with no parent entity ends the third phase.
				this.childrenIterator = null;
			}
		}

		private void moveToBrotherParent() {
			this.brotherParent = this.brother == null ? null : brother.getEntityWithChildrenParent();
			// Position -1 is only set when there is no brother parent, and then buildNextRIterator
			// takes its ending branch.
			this.nextBrotherPosition = this.brotherParent == null
					? -1
					: (brotherParent.getChildPosition(null, (OlapMember) this.brother)
					+ direction);
			buildNextRIterator();
		}

	}

}
