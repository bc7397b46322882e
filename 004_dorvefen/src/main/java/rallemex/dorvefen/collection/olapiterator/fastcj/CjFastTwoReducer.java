/*
 * Narrows the positions a later crossjoin iterator may visit each time an earlier iterator moves
 * to a new tuple. onNewCurrentTuple starts from the target's bitmap for the source's slot and
 * filters it with a pair filter, either as a whole bitmap or tuple by tuple. The result goes into
 * the next slot, where the target's next reset will find it.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableLong;
import org.jetbrains.annotations.Nullable;

class CjFastTwoReducer {

  final CjFastListBaseIterator from;
  final CjFastListIterator to;

  private final OlapFastCrossjoinContext context;
  private final CjFastTwoFilter filter;

  /**
   * Counts the pair checks made tuple by tuple.
   */
  final MutableLong counter;

  CjFastTwoReducer(OlapFastCrossjoinContext context, CjFastListBaseIterator from, CjFastListIterator to, CjFastTwoFilter filter) {
    this.context = context;
    this.from = from;
    this.to = to;
    this.filter = filter;
    this.counter = new MutableLong(0);
  }

  /**
   * Rebinds the reducer to the iterators at the same positions in a new iterator list, keeping the
   * filter.
   */
  CjFastTwoReducer newClone(List<CjFastListBaseIterator> newIterators) {
    CjFastListBaseIterator nFrom = newIterators.get(from.index());
    CjFastListIterator nTo = (CjFastListIterator) newIterators.get(to.index());
    return new CjFastTwoReducer(context, nFrom, nTo, filter);
  }

  @Nullable
  static CjFastTwoReducer create(OlapFastCrossjoinContext context, CjFastListBaseIterator from, CjFastListIterator to) {
    CjFastTwoFilter nonEmptyCache = null;
    CjFastTwoFilter calc = null;

    // A reducer is made only when neither iterator is excluded from auto-exists and their
    // dimensionalities intersect; otherwise null is returned.
    if (!from.excludeFromAutoExists() && !to.excludeFromAutoExists()) {
      if (nonEmptyCache == null && from.getDimensionality().intersects(to.getDimensionality())) {
        calc = CjFastTwoAutoExistBuilder.create(context, from, to);
      }

      if (calc != null)
        return new CjFastTwoReducer(context, from, to, calc);
      if (nonEmptyCache != null)
        return new CjFastTwoReducer(context, from, to, nonEmptyCache);
    }

    return null;
  }

  boolean onNewCurrentTuple(OlapTuple fromCurrentTuple, int currentTupleIndex) {
    final int fromIndex = from.index();
    OlapBitmap nextBitmap = to.getReducingBitmap(fromIndex);

    boolean notFiltering = to.isNotFiltering(nextBitmap);
    final OlapBitmap newNextBitmap;
    if (filter.isBitmapBased()) {
      OlapBitmap bitmap2 = filter.getBitmap(fromCurrentTuple, currentTupleIndex);
      // When the current bitmap does not filter, the filter's bitmap is used as is; otherwise the
      // two are ANDed.
      newNextBitmap = (notFiltering && bitmap2 != null) ? bitmap2 : OlapBitmapAggregation.and(nextBitmap, bitmap2);
    } else {
      newNextBitmap = OlapBitmapFactory.createBitmap();
      List<OlapTuple> toTupleList = to.tupleList;
      // Checks every position set in the current bitmap, range by range, and keeps those that pair
      // non-empty with the new source tuple.
      nextBitmap.apply((startRowId, endRowId) -> {
        for (int toIndex = startRowId; toIndex < endRowId; toIndex++) {
          counter.increment();
          if (filter.isNoEmpty(fromCurrentTuple, toTupleList.get(toIndex), currentTupleIndex, toIndex)) {
            newNextBitmap.setBit(toIndex);
          }
        }
        return true;
      });
    }

    // false tells the caller that no target tuple fits this source tuple; the slot is then left
    // unchanged.
    if (newNextBitmap.isEmpty())
      return false;

    to.reducingBitmaps.set(fromIndex + 1, newNextBitmap);
    return true;
  }
}
