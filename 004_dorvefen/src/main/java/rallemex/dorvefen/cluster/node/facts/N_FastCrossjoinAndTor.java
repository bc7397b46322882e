/*
 * Builds an AND of concise bitmap iterators over one fact page. A fixed prefix holds the filter
 * members' bitmaps and the global bitmap, and a tail of tupleSize slots is refilled by each
 * addAndClear. isNoEmpty asks whether any row survives the intersection. When measure columns are
 * given, a surviving row must also have a non-null value in some measure. apply runs the full
 * intersection through a callback. An empty filter bitmap marks the whole object zero for good.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdMutableBoolean;
import rallemex.common.utils.CdMutableInt;
import rallemex.dorvefen.cluster.node.schema.N_FastCj_Cache;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmap;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapAndtor;
import rallemex.dorvefen.olap.index.bitmap.concise.OlapConciseBitmapIterator4And;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapAbstractAndtor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class N_FastCrossjoinAndTor {

  private List<OlapScalarEntityFactColumn> measureColumns;
  /**
   * Slots below startTuplePos hold the filter and global iterators; slots from startTuplePos on
   * hold one iterator per tuple member.
   */
  private final OlapConciseBitmapIterator4And[] arr;
  private final int startTuplePos;
  private final boolean hasOneBitmap;
  /**
   * Set when a filter member's bitmap is empty; arr is then left null and every later query
   * answers empty.
   */
  private boolean isZero = false;
  private boolean addAndClearCalled = false;
  /**
   * Set by addAndClear when a tuple member's bitmap is zero, and cleared again at the start of
   * each addAndClear.
   */
  private boolean addAndClearIsZero = false;

  N_FastCrossjoinAndTor(
    N_FactPage factPage,
    List<OlapScalarEntityFactColumn> measureColumns,
    OlapBitmap globalBitmap,
    @Nullable N_FastCj_Cache tuple,
    int tupleSize
  ) {
    this.measureColumns = measureColumns;
    CdMutableBoolean hasBitmaps = new CdMutableBoolean(false);
    ArrayList<OlapConciseBitmapIterator4And> list = new ArrayList<>();
    if (tuple != null) {
      // Non-standard member types add no iterator, and neither does a hierarchy with no bitmaps
      // (getForRead returns null), so neither one narrows the result.
      tuple.getFilterMembers().forEach((memberType,iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
        if (memberType.isStandard()) {
          OlapBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
          if (bitmap != null) {
            if (bitmap.isEmpty()) {
              isZero = true;
            } else {
              list.add(((OlapConciseBitmap) bitmap).createIterator4AndTor());
            }
          }
        }
        hasBitmaps.value = true;
      });
    }
    if (isZero) {
      arr = null;
      hasOneBitmap = false;
      startTuplePos = 0;
      return;
    }
    // An all-ones global bitmap is left out, because intersecting with it changes nothing.
    if (globalBitmap instanceof OlapOneBitmap) {
      hasOneBitmap = true;
    } else {
      hasOneBitmap = false;
      list.add(((OlapConciseBitmap) globalBitmap).createIterator4AndTor());
    }
    // With 2 filter iterators, a non-one global bitmap and tupleSize 3, arr has length 6,
    // startTuplePos is 3, and slots 3 to 5 wait for addAndClear.
    arr = new OlapConciseBitmapIterator4And[list.size() + tupleSize];
    for (int i = 0; i < list.size(); i++) {
      arr[i] = list.get(i);
    }
    startTuplePos = list.size();
  }

  public boolean isEmpty() {
    return !this.isNoEmpty();
  }

  boolean isNoEmpty() {
    if (this.isZero || this.addAndClearIsZero) {
      return false;
    }
    // With only an all-ones global bitmap, no filter iterators and no tuple added yet, the result
    // is non-empty without iterating.
    if (!addAndClearCalled && hasOneBitmap && startTuplePos == 0) {
      return true;
    }
    // Without measures any surviving row counts; with measures the callback also checks each row
    // for a non-null measure.
    OlapAbstractAndtor.BaseNoEmptyCallBack noEmptyCallBack =
       this.measureColumns.isEmpty()
         ? new OlapAbstractAndtor.NoEmptyCallBack()
         : new NoEmptyCallBackWithMeasures(measureColumns);
    // Before any tuple is added, only the filter and global iterators are intersected.
    OlapConciseBitmapAndtor.doApply(noEmptyCallBack, addAndClearCalled ? arr : Arrays.copyOf(arr, startTuplePos));
    return noEmptyCallBack.isNoEmpty;
  }

  public static final class NoEmptyCallBackWithMeasures extends OlapAbstractAndtor.BaseNoEmptyCallBack {
    private final List<OlapScalarEntityFactColumn> measureColumns;

    public NoEmptyCallBackWithMeasures(List<OlapScalarEntityFactColumn> measureColumns) {
      this.measureColumns = measureColumns;
    }

    /**
     * Returning false stops the intersection at the first row holding a non-null measure. Each
     * column must report hasNulls, or the method throws.
     */
    public boolean onRange(int startRowId, int endRowId) {
      for (int j = 0; j < measureColumns.size(); j++) {
        OlapScalarEntityFactColumn column = measureColumns.get(j);
        if (!column.hasNulls()) {
          throw new CdShouldNotBeHereProgrammingException();
        }
        for (int i = startRowId; i < endRowId; i++) {
          if (!column.isNullFact(i)) {
            isNoEmpty = true;
            return false;
          }
        }
      }
      // Every measure in this row range is null, so iteration continues with the next range.
      return true;
    }
  }

  public void apply(OlapBitmapCallback callback) {
    OlapConciseBitmapAndtor.doApply(callback, arr);
  }

  /**
   * Refills the tuple tail from sFactTupleDef, whose member count must not exceed the tupleSize
   * given to the constructor. A member that adds no bitmap gets the page's all-bitmap iterator. A
   * zero bitmap leaves its slot null and sets addAndClearIsZero.
   */
  public void addAndClear(N_FactPage factPage, S_FactTupleDef sFactTupleDef) {
    if (isZero) {
      return;
    }
    // The prefix iterators were consumed by earlier passes, so they are reset before the new tuple
    // is intersected.
    for (int i = 0; i < startTuplePos; i++) {
      arr[i].reset();
    }
    addAndClearIsZero = false;
    CdMutableInt pos = new CdMutableInt(startTuplePos);
    sFactTupleDef.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
      arr[pos.value] = null;
      boolean added = false;
      if (memberType.isStandard()) {
        OlapBitmap bitmap = factPage.getForRead(hierarchyIndex, memberIndex);
        if (bitmap != null) {
          if (bitmap.isZero()) {
            addAndClearIsZero = true;
          } else {
            arr[pos.value] = ((OlapConciseBitmap) bitmap).createIterator4AndTor();
          }
          added = true;
        }
      }
      if (!added) {
        arr[pos.value] = ((OlapConciseBitmap)factPage.getAllBitmap()).createIterator4AndTor();
      }
      pos.value++;
    });
    // From now on isNoEmpty intersects the whole arr instead of only the prefix.
    addAndClearCalled = true;
  }

}
