/*
 * Enumerates crossjoin combinations like an odometer over a chain of list iterators, with the last
 * iterator turning fastest. Each iterator writes its members at its own position into two shared
 * arrays: currCombination, which is copied into a new tuple for every result, and
 * currCombination4NonEmpty, the estimate used for non-empty checks. Iterators that hold a single
 * tuple (oneIter) are written into both arrays once in the constructor and are never stepped.
 * reset has to be called before next, and next then returns tuples until it returns null. newCopy
 * builds an independent instance with copied iterators, relinked successors and cloned reducers.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualIterator implements CjFastActualBaseIterator {
    final private List<CjFastListBaseIterator> iterators;
    final private OlapMember[] currCombination;         // actual OlapMembers from each iterator: for each iterator number of members in tuple
    final private OlapMember[] currCombination4NonEmpty;// estimated tuple to check non-emptiness:  for each iterator number of members in tuple
    final private OlapTupleDimensionality tupleDimensionality;

    private boolean isFinished;
    private boolean first;
    private CjFastListBaseIterator currentIterator;

    private long statsCountTotalComb;
    private int statsCountComb;
    /**
     * statsCountTotalComb starts at 1 and is multiplied by each stepped iterator's tuple count, so
     * 3 and 4 tuples give 12; the oneIter iterators only lengthen the arrays.
     */
    CjFastActualIterator(List<CjFastListBaseIterator> iterators, List<CjFastListBaseIterator> oneIter, OlapTupleDimensionality tupleDimensionality) {
        this.iterators = iterators;
        this.tupleDimensionality = tupleDimensionality;
        int numberOfMembers = 0;
        statsCountTotalComb = 1;
        for (CjFastListBaseIterator iterator : iterators) {
            numberOfMembers += iterator.getTupleNumberOfMembers();
            statsCountTotalComb *= iterator.getTuplesCount();
        }

        for (CjFastListBaseIterator iterator : oneIter) {
            numberOfMembers += iterator.getTupleNumberOfMembers();
        }
        this.currCombination = new OlapMember[numberOfMembers];
        this.currCombination4NonEmpty = new OlapMember[numberOfMembers];

        if (!oneIter.isEmpty()) {
            for (CjFastListBaseIterator iterator : oneIter) {
                OlapTuple theTuple = iterator.getOneTuple();
                // These slots are filled only here, and the copy constructor carries them over by
                // copying the arrays.
                theTuple.addMembersInArray(currCombination, iterator.currenTuplePos);
                theTuple.addMembersInArray(currCombination4NonEmpty, iterator.currenTuplePos);
            }
        }

        this.isFinished = false;
    }

    private CjFastActualIterator(CjFastActualIterator other) {
        this.tupleDimensionality = other.tupleDimensionality;
        this.statsCountTotalComb = other.statsCountTotalComb;
        this.currCombination = new OlapMember[other.currCombination.length];
        this.currCombination4NonEmpty = new OlapMember[other.currCombination.length];
        this.isFinished = false;

        this.iterators = new ArrayList<>(other.iterators.size());
        // Each iterator is copied separately, so the loops below have to relink successors and
        // clone reducers against the new list.
        other.iterators.forEach(otherIter -> iterators.add(otherIter.newCopy()));

        System.arraycopy(other.currCombination, 0, this.currCombination, 0, this.currCombination.length);
        System.arraycopy(other.currCombination4NonEmpty, 0, this.currCombination4NonEmpty, 0, this.currCombination4NonEmpty.length);

        // Links each copied iterator to its successor in the same order as in the original chain.
        for (int i = 0; i < this.iterators.size() - 1; i++) {
            CjFastListBaseIterator first = this.iterators.get(i);
            CjFastListBaseIterator next = this.iterators.get(i + 1);
            first.setNext((CjFastListIterator) next);
        }

        for (int i = 0; i < this.iterators.size(); i++) {
            CjFastListBaseIterator oIter = other.iterators.get(i);
            CjFastListBaseIterator iter = this.iterators.get(i);
            // Reducers are cloned against the new list so that they refer to the copied iterators.
            iter.cloneReducers(oIter, this.iterators);
        }
    }

    CjFastActualIterator newCopy() {
        return new CjFastActualIterator(this);
    }

    public void reset() {
        iterators.forEach(iterator -> iterator.reset(false));
        // With no iterators there is nothing to combine, and next returns null at once.
        isFinished = iterators.isEmpty();
        first = true;
        // Stepping starts from the last iterator, the one that changes fastest.
        currentIterator = CdCollections.last(iterators);
        // do not reset members array, all attribute iterator will overwrite its value anyway
        statsCountComb = 0;
    }

    @Nullable
    public OlapTuple next() {
        if (isFinished)
            return null;
        if (first) {
            first = false;
            // On the first call every iterator is advanced once so that each holds its first
            // value; -1 means that none is skipped.
            if (!advanceMiddleIterators(-1)) {
                isFinished = true;
                return null;
            }

        }
        else {
            // On a normal step only the last iterator moves; when it runs out it is reset and the
            // carry passes to the earlier iterators.
            if (currentIterator.next(currCombination, currCombination4NonEmpty)) {
                statsCountComb++;
                return combinationToTuple();
            }
            else {
                currentIterator.reset(false);
                // With two iterators A and B of two tuples each, calls give A0B0, A0B1, A1B0 and
                // A1B1; when B runs out after A1B1, A also fails, and next returns null.
                if (!advanceMiddleIterators(iterators.size() - 1)) {
                    isFinished = true;
                    return null;
                }
            }
        }
        // we are here thus we moved from first to last value
        statsCountComb++;
        return combinationToTuple();
    }

    @Override
    public void logInfo(Logger logger, String infoSize) {
        logger.info("[fast-crossjoin] Combinations         : " + getStatsCountComb());
        logger.info("[fast-crossjoin] Total Members        : " + getStatsCountTotalComb() + infoSize);
        logger.info("[fast-crossjoin] Empty Function Calls : " + getStatsCountEmptyFunctionCall());
        logger.info("[fast-crossjoin] Empty Calls          : " + getStatsCountEmpty());
    }

    @Nullable
    private boolean advanceMiddleIterators(int current) {
        // advances the iterators before current (-1 = all) like an odometer, then moves every following iterator to its next value
        // the iterator at current itself is not advanced
        while (true) {
            if (current != -1) { // we need to move current index
                while (true) {
                    // The carry has passed the first iterator, so every combination has been
                    // produced.
                    if (current == 0)
                        return false;
                    current--;
                    CjFastListBaseIterator iterator = iterators.get(current);
                    if (iterator.next(currCombination, currCombination4NonEmpty)) {
                        break; // in the same loop try next iterator
                    }
                    else {
                        iterator.reset(false);
                    }
                }
            }

            for (int p = current + 1; p < iterators.size(); p++) { // move the iterators after current to their next value
                CjFastListBaseIterator iterator = iterators.get(p);
                if (iterator.next(currCombination, currCombination4NonEmpty)) {
                    if (p == iterators.size() - 1)
                        return true;
                }
                else {
                    iterator.reset(false);
                    // An iterator that fails right after its reset (an empty one) restarts the
                    // carry from its own position, so one empty iterator ends the whole walk.
                    current = p;
                    break; // iterator is again at the beginning, repeat the loop with current iterator
                }
            }
        }
    }

    private OlapTuple combinationToTuple() {
        // The array is copied because the iterators keep overwriting currCombination on later
        // steps.
        OlapMember[] members = new OlapMember[currCombination.length];
        System.arraycopy(currCombination, 0, members, 0, currCombination.length);
        return OlapTupleFactory.instance(tupleDimensionality, members);
    }

    public boolean isEmpty() {
        return iterators.isEmpty();
    }

    // Statistics
    protected long getStatsCountTotalComb() {
        return statsCountTotalComb;
    }
    protected int getStatsCountComb() {
        return statsCountComb;
    }
    protected long getStatsCountEmpty() {
        // Summed afresh over all iterators on each call.
        MutableLong stats = new MutableLong();
        iterators.forEach(iterator -> stats.add(iterator.getStatsCountEmpty()));
        return stats.longValue();
    }
    protected long getStatsCountEmptyFunctionCall() {
        MutableLong stats = new MutableLong();
        iterators.forEach(iterator -> stats.add(iterator.getStatsCountEmptyFunctionCall()));
        return stats.longValue();
    }

    int getNumberOfTuplesFirstIterator() {
        // Assumes at least one iterator; an empty list fails here.
        return iterators.get(0).getTuplesCount();
    }

    void setIterateOnly(int itemNumber) {
        // The limit applies only to the first iterator, the one that changes slowest.
        iterators.get(0).setIterateOnly(itemNumber);
    }
}
