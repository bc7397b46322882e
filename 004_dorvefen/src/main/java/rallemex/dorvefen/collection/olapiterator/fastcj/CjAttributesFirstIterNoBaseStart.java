/*
 * Starts an attribute crossjoin from a helper iterator that precedes the base. It walks the base
 * iterator's tuple list while sitting at the helper's index. For each base tuple it fills two
 * slots of the tuple being built: the helper's slot with the derived attribute member and the
 * base's slot with the base member. Tuple slot and dimensionality are taken from the wrapped
 * helper iterator.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

public class CjAttributesFirstIterNoBaseStart extends CjFastListFirstIterator {

    private final CjAttributesCrossjoin crossjoin;
    private final CjFastListBaseIterator underlying;
    private final int baseIterCurrentTuplePos;
    private final OlapHierarchy hierarchy;

    public CjAttributesFirstIterNoBaseStart(CjAttributesCrossjoin crossjoin, CjFastListBaseIterator underlying) {
        // The list iterated is the base's tuple list, not the helper's own, while the index stays
        // the helper's.
        super(underlying.context, crossjoin.getBaseIterator().tupleList, null, underlying.index);
        this.crossjoin = crossjoin;
        this.underlying = underlying;
        // Records the base iterator's slot in the tuple being built, fixed at construction.
        this.baseIterCurrentTuplePos = this.crossjoin.getBaseIterator().currenTuplePos;
        this.hierarchy = underlying.getOlapHierarchy();
        this.currenTuplePos = underlying.currenTuplePos;
        this.dimensionality = underlying.dimensionality;
    }

    /**
     * Serves as the copy constructor for newCopy: parent state is copied, while the crossjoin,
     * wrapped iterator and hierarchy are shared.
     */
    private CjAttributesFirstIterNoBaseStart(
            CjFastListFirstIterator iterator,
            CjAttributesCrossjoin crossjoin,
            CjFastListBaseIterator underlying,
            int baseIterCurrentTuplePos,
            OlapHierarchy hierarchy
    ) {
        super(iterator);
        this.crossjoin = crossjoin;
        this.underlying = underlying;
        this.baseIterCurrentTuplePos = baseIterCurrentTuplePos;
        this.hierarchy = hierarchy;
    }

    @Override
    public CjFastListBaseIterator toFirstIterator() {
        return this;
    }

    @Override
    public CjAttributesFirstIterNoBaseStart newCopy() {
        return new CjAttributesFirstIterNoBaseStart(
                this,
                crossjoin,
                underlying,
                baseIterCurrentTuplePos,
                hierarchy
        );
    }

    @Override
    public void reset(boolean reducingDone) {
        super.reset(reducingDone);
    }

    @Override
    protected boolean addMemberToCurrent(OlapMember[] currentTuple, OlapMember[] currCombination4NonEmpty, OlapTuple tuple) {
        OlapMember baseMember = tuple.getMember(0);
        OlapMember attributeMember = crossjoin.getAttributeMember(
                hierarchy,
                baseMember
        );
        // Returning false reports that this base tuple has no attribute member in the helper's
        // set, so it yields no combination.
        if (attributeMember == null) {
            return false;
        }
        currentTuple[currenTuplePos] = attributeMember;
        currentTuple[baseIterCurrentTuplePos] = baseMember;
        // The non-empty combination records the base member at this slot, not the attribute
        // member.
        currCombination4NonEmpty[currenTuplePos] = baseMember;
        return true;
    }

    @Override
    public boolean isAttributeIterator() {
        return true;
    }

    @Override
    void addReducer(CjFastTwoReducer reducer) {
        // This iterator takes no two-iterator reducer; adding one is a programming error.
        throw new CdShouldNotBeHereProgrammingException();
    }

}
