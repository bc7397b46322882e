package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * Fast Crossjoin Attribute Iterator when Crossjoin base Dimension type is not equal to Attribute Hierarchy Dimension type
 * (e.g. Crossjoin(Users.allmembers, {[User].[Versions].[Updates]} ))
 */
public class CjAttributesIterBaseNoStart extends CjFastListIterator {

    private final CjAttributesCrossjoin crossjoin;

    public CjAttributesIterBaseNoStart(CjAttributesCrossjoin crossjoin, CjFastListIterator underlying) {
        // The tuple list is replaced by the single member returned for the underlying list, so
        // this iterator walks that one fake All member instead of the attribute values.
        super(underlying.context, CjAttributesCrossjoin.getAllMember(underlying.tupleList), null, underlying.index);
        this.crossjoin = crossjoin;
        // Keeps the underlying slot position so the member lands where the replaced iterator would
        // have written it.
        this.currenTuplePos = underlying.currenTuplePos;
    }

    private CjAttributesIterBaseNoStart(CjFastListIterator other, CjAttributesCrossjoin crossjoin) {
        super(other);
        this.crossjoin = crossjoin;
    }

    @Override
    public CjFastListBaseIterator toFirstIterator() {
        // This iterator may never be turned into a first iterator.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public CjAttributesIterBaseNoStart newCopy() {
        return new CjAttributesIterBaseNoStart(this, crossjoin);
    }

    @Override
    protected boolean addMemberToCurrent(OlapMember[] currentTuple,
                                         OlapMember[] currTuple4NonEmpty,
                                         OlapTuple tuple) {
        // Only the non-empty check array is written; the real tuple gets no attribute member
        // because the crossjoin base has a different dimensionality.
        OlapMember fakeAllMember = tuple.getMember(0);
        // ATTRIBUTE is not in currentTuple as this base of the CJ is different dimensionality then ATTRIBUTE
        currTuple4NonEmpty[currenTuplePos] = fakeAllMember;
        // Always reports a non-empty value, so this iterator never filters a combination out.
        return true; // fakeAllMember non-empty
    }

    @Override
    public boolean isAttributeIterator() {
        return true;
    }

    @Override
    OlapDimensionality getDimensionality() {
        throw new CdShouldNotBeHereProgrammingException();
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
