/*
 * Walks a list of tuples by position, from a start index up to an exclusive end index, writing
 * each accepted tuple's members into the caller's two member arrays. reset must run before a pass
 * to move the cursor back to the start position. next then advances the cursor, skipping tuples
 * that the single on-the-fly reducer or the following iterators reject. setIterateOnly narrows
 * passes to one position, and resetTupleList moves the end back to the size of the new list.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class CjFastListFirstIterator extends CjFastListBaseIterator {

  /**
   * Position of the next tuple to read; reset sets it back to startItem.
   */
  protected int currentItem;
  /**
   * Exclusive end of the range read by next.
   */
  private int maxItem;
  private int startItem = 0;

  CjFastListFirstIterator(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, @Nullable OlapBitmap applyBitmap, int index) {
    super(context, currentTupleList, applyBitmap, index);
    this.maxItem = this.tupleList.size();
  }

  protected CjFastListFirstIterator(CjFastListFirstIterator iterator) {
    super(iterator);
    this.maxItem = this.tupleList.size();
  }

  @Override
  public CjFastListFirstIterator asAttributeCrossjoin(CjAttributesCrossjoin mainIter, boolean iterIsBase, boolean isFirstOfAttrCrossjoin) {
    if (iterIsBase)
      return new CjAttributesFirstIterBaseStart(mainIter, this);
    else
      return new CjAttributesFirstIterNoBaseStart(mainIter, this);
  }

  CjFastListFirstIterator(CjFastListIterator other) {
    super(other);
    this.maxItem = this.tupleList.size();
  }

  @Override
  protected void resetTupleList(List<OlapTuple> tupleList) {
    super.resetTupleList(tupleList);
    this.maxItem = tupleList.size();
  }

  /**
   * Limits every pass to the single tuple at iterateOnly: for example 2 gives the range [2, 3). A
   * position at or past the list size throws.
   */
  @Override
  public void setIterateOnly(int iterateOnly) {
    this.startItem = iterateOnly;
    this.maxItem = this.startItem + 1;
    if (iterateOnly >= this.tupleList.size())
      throw new IndexOutOfBoundsException(iterateOnly + "(" + tupleList.size() + ")");
  }

  @Override
  public CjFastListBaseIterator toFirstIterator() {
    return this;
  }

  @Override
  @Nullable
  public void reset(boolean reducingDone) {
    this.reducingDone = reducingDone;
    this.currentItem = startItem;
  }

  @Override
  public final boolean next(OlapMember[] currentTuple, OlapMember[] currCombination4NonEmpty) {
    // Once the cursor reaches the end, every further call returns false until reset.
    if (currentItem >= maxItem) {
      return false;
    }

    boolean stop;
    do {
      stop = true;
      int nextPoint = currentItem++;
      // currentItem has already moved past nextPoint, so this catches nextPoint reaching maxItem
      // while the loop skips rejected tuples.
      if (currentItem > maxItem)
        return false;
      OlapTuple tuple = tupleList.get(nextPoint);
      // A tuple the reducer rejects leaves stop false, so the loop moves to the next position;
      // with no reducer every position is tried.
      if (singleOnTheFlyReducer == null || (stop = singleOnTheFlyReducer.exists(tuple, nextPoint))) {
        stop = addMemberToCurrent(currentTuple, currCombination4NonEmpty, tuple);
        if (stop && next != null) {
          stop = reduceNextIterators(tuple, nextPoint, tuple);
        }
      }
    } while (!stop);

    return true;
  }

  /**
   * Copies the tuple's members into both arrays from currenTuplePos onward and always accepts.
   */
  protected boolean addMemberToCurrent(OlapMember[] currentTuple, OlapMember[] currCombination4NonEmpty, OlapTuple tuple) {
    tuple.addMembersInArray(currentTuple, currenTuplePos);
    tuple.addMembersInArray(currCombination4NonEmpty, currenTuplePos);
    return true;
  }

  @Override
  public CjFastListFirstIterator newCopy() {
    return new CjFastListFirstIterator(this);
  }

}
