/*
 * Drives an attribute hierarchy in a fast crossjoin when there is no separate base iterator but a
 * START is present. It steps over the tuple list of the crossjoin's base iterator and derives the
 * matching attribute member from each base member. Each step fills two slots of the shared
 * combination: the attribute member at this iterator's position and the base member at the base
 * iterator's position. The non-empty estimate gets the base member. The underlying iterator is
 * kept so that toFirstIterator can build a CjAttributesFirstIterNoBaseStart from it.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Fast Crossjoin Attribute Iterator will be used in case of no base iterator but START situation (e.g. START([Version].[Updates].[.NET], [.NET 1.1], CrossJoin([User].[Versions].[Updates])
 */
public class CjAttributesIterNoBaseStart extends CjFastListIterator {

    private final CjAttributesCrossjoin crossjoin;
    private final OlapHierarchy hierarchy;
    private final CjFastListIterator underlying;
    private final int baseIterCurrentTuplePos;

    public CjAttributesIterNoBaseStart(CjAttributesCrossjoin crossjoin, CjFastListIterator underlying) {
        // The tuple list comes from the crossjoin's base iterator, not from underlying, so each
        // step visits one base member; underlying supplies only context, index, position and
        // dimensionality.
        super(underlying.context, crossjoin.getBaseIterator().tupleList, null, underlying.index);
        this.crossjoin = crossjoin;
        this.hierarchy = underlying.getOlapHierarchy();
        this.underlying = underlying;
        this.currenTuplePos = underlying.currenTuplePos;
        // Captured once at construction and passed unchanged into every copy made by newCopy.
        this.baseIterCurrentTuplePos = this.crossjoin.getBaseIterator().currenTuplePos;
        this.dimensionality = underlying.dimensionality;
    }

    private CjAttributesIterNoBaseStart(CjFastListIterator other, CjAttributesCrossjoin crossjoin,
                                        OlapHierarchy hierarchy, CjFastListIterator underlying, int baseIterCurrentTuplePos) {
        super(other);
        this.crossjoin = crossjoin;
        this.hierarchy = hierarchy;
        this.underlying = underlying;
        this.baseIterCurrentTuplePos = baseIterCurrentTuplePos;
    }

    @Override
    public CjFastListBaseIterator toFirstIterator() {
        // Builds the first-iterator form from the same crossjoin and the original underlying
        // iterator, not from this iterator's current state.
        return new CjAttributesFirstIterNoBaseStart(crossjoin, underlying);
    }

    @Override
    public CjAttributesIterNoBaseStart newCopy() {
        return new CjAttributesIterNoBaseStart(this, crossjoin, hierarchy, underlying, baseIterCurrentTuplePos);
    }

    @Override
    protected boolean addMemberToCurrent(OlapMember[] currentTuple,
                                         OlapMember[] currTuple4NonEmpty,
                                         OlapTuple tuple) {
        OlapMember baseMember = tuple.getMember(0);
        // Unlike the no-START case, the attribute member is derived from the single base member
        // rather than from the whole current combination.
        OlapMember attributeMember = crossjoin.getAttributeMember(hierarchy, baseMember);
        currentTuple[currenTuplePos] = attributeMember;
        // Both slots are filled from the same tuple, so the attribute and base members in one
        // combination always belong together.
        currentTuple[baseIterCurrentTuplePos] = baseMember;
        currTuple4NonEmpty[currenTuplePos] = baseMember;
        // A null attribute member marks the step as unusable, even though both slots have already
        // been written.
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

}
