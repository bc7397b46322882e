/*
 * Iterates a list of tuples through a stack of reducing bitmaps, so that earlier iterators of the
 * crossjoin can narrow which positions this one visits. Slot 0 of reducingBitmaps covers the whole
 * list; CjFastTwoReducer writes narrower bitmaps into higher slots, and reset picks the highest
 * non-null slot to walk. next reads set bits in order, writes each accepted tuple into the
 * caller's arrays and asks the following iterators to reduce themselves. Once a pass has run out,
 * the next reset may fold a fully evaluated cache reducer into the bitmaps.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapIterator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class CjFastListIterator extends CjFastListBaseIterator {

  /**
   * A slot holds the bitmap written by the reducing iterator at the position one below it; a null
   * slot falls back to a lower one.
   */
  final CdArrayList<OlapBitmap> reducingBitmaps = new CdArrayList<>();

  private OlapBitmapIterator iter;
  /**
   * Set when a pass runs out of bits; reset reads it to decide whether the cache reducer can be
   * folded in.
   */
  private boolean iterationFinished;
  protected int nextPoint;

  CjFastListIterator(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, @Nullable OlapBitmap applyBitmap, int index) {
    // The list is first cut down to the positions set in applyBitmap, so every later position
    // refers to the reduced list.
    super(context, reduceList(currentTupleList, applyBitmap != null ? applyBitmap : OlapBitmapFactory.createBitmapAllOnes(currentTupleList.size())), applyBitmap, index);
    this.iterationFinished = false;
    reducingBitmaps.add(OlapBitmapFactory.createBitmapAllOnes(this.tupleList.size()));
  }

  CjFastListIterator(CjFastListIterator other) {
    super(other);
    this.iterationFinished = false;
    // Reuses the other iterator's base bitmap rather than building a new one.
    reducingBitmaps.add(other.getReducingBitmap(0));
  }

  @Override
  public CjFastListBaseIterator toFirstIterator() {
    return new CjFastListFirstIterator(this);
  }

  @Override
  public CjFastListBaseIterator asAttributeCrossjoin(CjAttributesCrossjoin mainIter, boolean iterIsBase, boolean isFirstOfAttrCrossjoin) {
    if (isFirstOfAttrCrossjoin) {
      if (iterIsBase) {
        this.isBaseAttributeIter = true;
        return this;
      } else {
        return new CjAttributesIterNoBaseStart(mainIter, this);
      }
    } else {
      if (iterIsBase)
        return new CjAttributesIterBaseNoStart(mainIter, this);
      else
        return new CjAttributesIterNoBaseNoStart(mainIter, this);
    }
  }

  @Override
  protected void resetTupleList(List<OlapTuple> tupleList) {
    super.resetTupleList(tupleList);
    reducingBitmaps.set(0, OlapBitmapFactory.createBitmapAllOnes(tupleList.size()));
  }

  /**
   * Returns the same list when every position is selected; otherwise copies the selected tuples in
   * bit order. For example, size 5 with bits {1, 3} gives a two-tuple list holding old positions 1
   * and 3 at positions 0 and 1.
   */
  private static List<OlapTuple> reduceList(List<OlapTuple> tupleList, OlapBitmap filter) {
    if (filter.cardinality() == tupleList.size())
      return tupleList;

    List<OlapTuple> tuples = new ArrayList<>((int) filter.cardinality());
    int i;
    OlapBitmapIterator bitmapIter = filter.getIterator();
    while ((i = bitmapIter.next()) != -1) {
      tuples.add(tupleList.get(i));
    }
    return tuples;
  }

  @Override
  @Nullable
  public void reset(boolean reducingDone) {
    // After a complete pass the cache reducer may have seen every tuple, in which case its result
    // can replace the per-tuple checks.
    if (iterationFinished && singleOnTheFlyReducer != null) {
      reduceOnSingleOnTheFly();
    }
    this.reducingDone = reducingDone;
    // Walks the most recently written bitmap, or the nearest lower one if that slot is null.
    this.iter = getReducingBitmap(reducingBitmaps.size() - 1).getIterator();
    this.iter.reset();
  }

  @Override
  public final boolean next(OlapMember[] currentTuple, OlapMember[] currCombination4NonEmpty) {
    boolean stop;
    do {
      stop = true;
      nextPoint = iter.next();
      // -1 marks the end of the bitmap.
      if (nextPoint == -1) {
        iterationFinished = true;
        return false;
      }
      OlapTuple tuple = tupleList.get(nextPoint);
      if ((singleOnTheFlyReducer != null) && !singleOnTheFlyReducer.exists(tuple, nextPoint)) {
        stop = false;
      } else {
        stop = addMemberToCurrent(currentTuple, currCombination4NonEmpty, tuple);
        if (stop && next != null) {
          // The following iterators are reduced against the crossjoin so far, which already holds
          // this tuple because addMemberToCurrent ran first.
          stop = reduceNextIterators(tuple, nextPoint, asNonEmptyFilteringTuple(currCombination4NonEmpty, tuple));
        }
      }
    } while (!stop);
    return true;
  }

  protected boolean addMemberToCurrent(OlapMember[] currentTuple, OlapMember[] currTuple4NonEmpty, OlapTuple tuple) {
    tuple.addMembersInArray(currentTuple, currenTuplePos);
    tuple.addMembersInArray(currTuple4NonEmpty, currenTuplePos);
    return true;
  }

  private void reduceOnSingleOnTheFly() {
    // Only a CacheReducer that reports evaluation over the whole list is folded: its bitset is
    // ANDed into every non-null slot and the reducer is dropped, so later passes no longer call
    // exists.
    if (singleOnTheFlyReducer instanceof CjFastListBaseIterator.CacheReducer) {
      CjFastListBaseIterator.CacheReducer cache = (CjFastListBaseIterator.CacheReducer) singleOnTheFlyReducer;
      if (cache.isFullEvaluated(tupleList.size())) {
        for (int i = 0; i < reducingBitmaps.size(); i++) {
          OlapBitmap bitmap = reducingBitmaps.get(i);
          reducingBitmaps.set(i, bitmap == null ? null : cache.bitset.and(bitmap));
        }
        singleOnTheFlyReducer = null;
      }
    }
  }

  @Override
  public CjFastListIterator newCopy() {
    return new CjFastListIterator(this);
  }

  /**
   * Builds the tuple made of the crossjoin prefix up to and including this iterator's members.
   * With currenTuplePos 2 and a one-member tuple, the first 3 members of currentCrossjoin are
   * copied; a total of 1 reuses the iterator's own tuple.
   */
  protected OlapTuple asNonEmptyFilteringTuple(OlapMember[] currentCrossjoin, OlapTuple currentIterTuple) {
    OlapTuple tuple;
    int numberOfMembers = currenTuplePos + currentIterTuple.getMemberCount();
    if (numberOfMembers == 1)
      tuple = currentIterTuple;
    else {
      OlapMember[] members = new OlapMember[numberOfMembers];
      System.arraycopy(currentCrossjoin, 0, members, 0, numberOfMembers);
      tuple = OlapTupleFactory.instance(partialDimensionality, members);
    }
    return tuple;
  }

  /**
   * Searches downward from index for the first non-null slot; slot 0 is filled by both
   * constructors and by resetTupleList.
   */
  OlapBitmap getReducingBitmap(int index) {
    for (int i = index; i >= 0; i--) {
      OlapBitmap bitmap = reducingBitmaps.getExtra(i, null);
      if (bitmap != null)
        return bitmap;
    }
    throw new CdShouldNotBeHereProgrammingException();
  }
}
