/*
 * Extends a store reference with the hit count and last-use time that drive eviction ordering,
 * plus a memory estimate fixed at construction. hit and lastUsed start at -1 unless supplied, are
 * bumped by recordAccess and are reset to -1 on removal.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.system.CdRamUsageEstimator;

import java.text.SimpleDateFormat;

import org.jetbrains.annotations.Nullable;

public class OlapResultDefaultStoreReference extends OlapResultStoreReference {
  /**
   * The shallow size is measured once, on the first construction, and reused for every later
   * instance.
   */
  private static long SHALLOW_SIZE_OF = -1L;

  private final long sizeOf;
  private int hit;
  private long lastUsed;

  public OlapResultDefaultStoreReference(@Nullable OlapResultStoreInformation info,
                                         OlapResultStoreReferenceKey resultKey,
                                         int decompressedSize, int size, int[] chunks) {
    this(info, resultKey, decompressedSize, size, chunks, -1, -1L);
  }

  public OlapResultDefaultStoreReference(@Nullable OlapResultStoreInformation info,
                                         OlapResultStoreReferenceKey resultKey,
                                         int decompressedSize, int size, int[] chunks,
                                         int hit, long lastUsed) {
    super(info, resultKey, decompressedSize, size, chunks);

    this.hit = hit;
    this.lastUsed = lastUsed;

    /*
     * compute size of
     */
    long sizeOf = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF :
        (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

    // The estimate adds the key, the chunk array and the optional info to the shallow size;
    // because it is computed once, later changes to those objects are not reflected.
    if (resultKey != null)
      sizeOf += resultKey.sizeOf();

    sizeOf += CdRamUsageEstimator.sizeOf(chunks);

    if (info != null)
      sizeOf += info.sizeOf();

    this.sizeOf = sizeOf;
  }

  @Override
  public long sizeOf() {
    return sizeOf;
  }

  public int getHit() {
    return hit;
  }

  public long getLastUsed() {
    return lastUsed;
  }

  public void recordAccess() {
    lastUsed = System.currentTimeMillis();
    hit++;
  }

  @Override
  public void recordRemoval() {
    super.recordRemoval();
    hit = -1;
    lastUsed = -1L;
  }

  @Override
  public String toString() {
    // Shows the last-use time on a 12-hour clock with milliseconds, or n/a while lastUsed is -1.
    return lastUsed == -1L ? "n/a" :
        new SimpleDateFormat("hh:mm:ss S").format(lastUsed);
  }
}
