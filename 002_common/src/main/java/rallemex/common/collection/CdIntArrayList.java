/*
 * Trove int list that reads zero past its end, grows when written past its end, and reports an
 * estimated memory footprint.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import gnu.trove.TIntArrayList;

public class CdIntArrayList extends TIntArrayList {

  public CdIntArrayList() {
    super();
  }

  public CdIntArrayList(int capacity) {
    super(capacity);
  }

  public long sizeOf() {
    return CdRamUsageEstimator.sizeOf(this, _data.length);
  }

  @Override
  public int get(final int offset) {
    // Offsets at or beyond size give 0 instead of throwing.
    if (offset >= size()) {
      return 0;
    }
    return super.get(offset);
  }

  @Override
  public void set(final int offset, final int val) {
    if (offset >= size()) {
      ensureCapacity(offset + 1);
      // Sets the logical size straight to offset + 1, so the skipped slots become part of the
      // list.
      _pos = offset + 1;
      _data[offset] = val;
    } else {
      super.set(offset, val);
    }
  }

  /**
   * Grows the backing array when it is smaller than the requested capacity;
   * never shrinks it.
   *
   * @param capacity capacity what we need
   */
  public void ensureCapacity(final int capacity) {
    if (capacity > _data.length) {
      // Grows by half plus one or to the requested capacity, whichever is larger; e.g. length 10
      // asked for 11 gives 16, and the whole old array is copied.
      int newCap = Math.max(_data.length * 3 / 2 + 1, capacity);
      int[] tmp = new int[newCap];
      System.arraycopy(_data, 0, tmp, 0, _data.length < newCap ? _data.length : newCap);
      _data = tmp;
    }
  }
}
