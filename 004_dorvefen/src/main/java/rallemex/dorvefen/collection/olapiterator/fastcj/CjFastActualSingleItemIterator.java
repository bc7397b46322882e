/*
 * Yields at most one crossjoin tuple, built from the first tuple of each list iterator. The
 * existence check runs once, at construction. next() returns that tuple once per reset, or returns
 * nothing if the check failed.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.util.OlapExistHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class CjFastActualSingleItemIterator implements CjFastActualBaseIterator {
  private final OlapTuple theTuple;
  private final boolean isKO;
  private boolean isFinished;

  CjFastActualSingleItemIterator(List<CjFastListBaseIterator> oneIter, OlapTupleDimensionality tupleDimensionality) {
    // The combined member array is as long as the member counts of all iterators added together.
    int numberOfMembers = 0;
    for (CjFastListBaseIterator iterator : oneIter) {
      numberOfMembers += iterator.getTupleNumberOfMembers();
    }
    OlapMember[] currCombination = new OlapMember[numberOfMembers];
    for (CjFastListBaseIterator iterator : oneIter) {
      OlapTuple theTuple = iterator.getOneTuple();
      // Each iterator writes its members starting at its own currenTuplePos offset in the shared
      // array.
      theTuple.addMembersInArray(currCombination, iterator.currenTuplePos);
    }
    theTuple = OlapTupleFactory.instance(tupleDimensionality, currCombination);
    isKO = !OlapExistHelper.exists(theTuple);
  }

  @Override
  public void reset() {
    isFinished = false;
  }

  @Override
  public boolean isEmpty() {
    // This returns false even when the tuple failed the existence check; in that case next()
    // simply yields nothing.
    return false;
  }

  @Override
  @Nullable
  public OlapTuple next() {
    // isFinished starts false, so the first next() works without a prior reset().
    if (isFinished || isKO) return null;
    isFinished = true;
    return theTuple;
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
  }
}
