/*
 * Walks the all-member tuples of an attribute hierarchy inside a fast crossjoin when there is
 * neither a base iterator nor a START. It writes into the shared combination arrays at the slot it
 * takes over from the iterator it replaces. The constructor copies position, index and
 * dimensionality from that underlying iterator and resolves the hierarchy once. For each tuple,
 * the attribute member is looked up from the members already in the current combination, while the
 * non-empty estimate receives the all member.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Fast Crossjoin Attribute Iterator will be used in case of no base iterator and no START situation (e.g. CrossJoin([User].[Versions].[Updates])
 */
public class CjAttributesIterNoBaseNoStart extends CjFastListIterator {

    private final CjAttributesCrossjoin crossjoin;
    private final OlapHierarchy hierarchy;

    public CjAttributesIterNoBaseNoStart(CjAttributesCrossjoin crossjoin, CjFastListIterator underlying) {
        super(underlying.context, CjAttributesCrossjoin.getAllMember(underlying.tupleList), null, underlying.index);
        this.crossjoin = crossjoin;
        // Resolved once here and then handed unchanged to every copy, so newCopy skips the lookup.
        this.hierarchy = getOlapHierarchy();
        this.currenTuplePos = underlying.currenTuplePos;
        this.dimensionality = underlying.dimensionality;
    }

    private CjAttributesIterNoBaseNoStart(CjFastListIterator other, CjAttributesCrossjoin crossjoin, OlapHierarchy hierarchy) {
        super(other);
        this.crossjoin = crossjoin;
        this.hierarchy = hierarchy;
    }

    @Override
    public CjFastListBaseIterator toFirstIterator() {
        // Only a one-tuple list can become a first iterator; any other count is treated as a
        // programming error.
        if (getTuplesCount() == 1)
            return super.toFirstIterator();
        throw new CdShouldNotBeHereProgrammingException("CjAttributesIterNoBaseNoStart can not be converted to FirstIter");
    }

    @Override
    public CjAttributesIterNoBaseNoStart newCopy() {
        return new CjAttributesIterNoBaseNoStart(this, crossjoin, hierarchy);
    }

    @Override
    protected boolean addMemberToCurrent(OlapMember[] currentTuple,
                                         OlapMember[] currTuple4NonEmpty,
                                         OlapTuple tuple) {
        OlapMember fakeAllMember = tuple.getMember(0);
        // The lookup reads currentTuple, so its result depends on the members that earlier
        // iterators in the chain have already written.
        OlapMember attributeMember = crossjoin.getAttributeMember(hierarchy, currentTuple);
        currentTuple[currenTuplePos] = attributeMember;
        // The non-empty estimate always gets the all member taken from the tuple list, never the
        // looked-up attribute member.
        currTuple4NonEmpty[currenTuplePos] = fakeAllMember;
        // A null lookup marks this combination as unusable for the caller, although the null has
        // already been stored in currentTuple.
        return attributeMember != null;
    }

    @Override
    public boolean isAttributeIterator() {
        return true;
    }

    @Override
    void addReducer(CjFastTwoReducer reducer) {
        // should never happen, attribute iterators do not add reducers
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean excludeFromAutoExists() {
        return true;
    }

}
