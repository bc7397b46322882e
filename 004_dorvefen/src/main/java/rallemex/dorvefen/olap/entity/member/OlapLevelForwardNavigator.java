/*
 * Provides the forward navigator: direction 1 walks from the lookup member toward later positions
 * in the hierarchy. By default the lookup member itself is excluded. newInstance copies the
 * filter, the member and includeFirst, so the size and indexed replays see the same sequence.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapChildrenRIterator;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public final class OlapLevelForwardNavigator extends OlapLevelBaseNavigator {

	public OlapLevelForwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member) {
		this(tupleFilter, member, false);
	}

	public OlapLevelForwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member, boolean includeFirst) {
		super(tupleFilter, member, includeFirst, 1);
	}

	@Override
	public OlapIterator<OlapMember> newInstance() {
		return new OlapLevelForwardNavigator(tupleFilter, lookupMember, includeFirst);
	}

	@Override
	protected OlapChildrenRIterator newChildrenRIterator(OlapMember rootForRIterator, OlapLevel lookupLevel) {
		// Each subtree root chosen by the base class comes here in turn; members from the returned
		// iterator still pass the base class's level and filter check.
		return new OlapChildrenRIterator(rootForRIterator, lookupLevel, true);
	}
}
