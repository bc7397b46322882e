/*
 * Orders live store references so that the least valuable one can be picked for eviction: fewest
 * hits first, then oldest last use. References sit in a TreeSet whose comparator reads their
 * mutable hit and lastUsed fields, so every change to those fields goes through remove, update and
 * re-add. Each method throws CdProgrammingException when the set does not hold or reject a
 * reference as expected.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.MathX;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public class OlapResultDefaultStoreEvictionPolicy implements IOlapResultStoreEvictionPolicy {
  private final SortedSet<OlapResultDefaultStoreReference> references =
      new TreeSet<>(new MyComparator());

  @Override
  public boolean isEmpty() {
    return references.isEmpty();
  }

  @Override
  public OlapResultStoreReference getReferenceToDelete() {
    // The set's first element has the lowest hit count, and among equal hits the smaller lastUsed,
    // so a reference with 0 hits is evicted before one with 3. Returns null only when the set is
    // empty.
    return !references.isEmpty() ? references.first() : null;
  }

  @Override
  public OlapResultStoreReference createAndAddReference(@Nullable OlapResultStoreInformation info,
                                                        OlapResultStoreReferenceKey resultKey,
                                                        int decompressedSize, int size,
                                                        int[] chunks) {
    return addReference(new OlapResultDefaultStoreReference(
        info, resultKey, decompressedSize, size, chunks
    ));
  }

  /**
   * Rebuilds a reference from saved hit and lastUsed values with no information object.
   * addReference still records an access, so a saved hit of 5 becomes 6 and lastUsed is replaced
   * by the current time.
   */
  public OlapResultStoreReference createAndAddReference(OlapResultStoreReferenceKey resultKey,
                                                        int decompressedSize, int size, int[] chunks,
                                                        int hit, long lastUsed) {
    return addReference(new OlapResultDefaultStoreReference(
        null, resultKey, decompressedSize, size, chunks, hit, lastUsed
    ));
  }

  private OlapResultStoreReference addReference(OlapResultDefaultStoreReference storeReference) {
    // The access is recorded before insertion so that ordering uses the final values; a fresh
    // reference starts at hit -1 and therefore enters the set with 0 hits.
    storeReference.recordAccess();
    if (!references.add(storeReference))
      throw new CdProgrammingException("internal error: unexpected duplicated store reference");
    return storeReference;
  }

  @Override
  public void recordReferenceAccess(OlapResultStoreReference reference) {
    OlapResultDefaultStoreReference storeReference =
        (OlapResultDefaultStoreReference) reference;
    // Removal must happen while hit and lastUsed still hold their old values, because the TreeSet
    // locates elements through the comparator; changing them in place would leave the element at a
    // wrong position where later lookups miss it.
    if (!references.remove(storeReference))
      throw new CdProgrammingException("internal error: missing store reference");
    storeReference.recordAccess();
    if (!references.add(storeReference))
      throw new CdProgrammingException("internal error: unexpected duplicated store reference");
  }

  @Override
  public void recordReferenceRemoval(OlapResultStoreReference reference) {
    OlapResultDefaultStoreReference storeReference =
        (OlapResultDefaultStoreReference) reference;
    if (!references.remove(storeReference))
      throw new CdProgrammingException("internal error: unexpected store reference usage");
  }

  static class MyComparator implements Comparator<OlapResultDefaultStoreReference> {
    @Override
    public int compare(OlapResultDefaultStoreReference o1, OlapResultDefaultStoreReference o2) {
      // Ties fall through hit, then lastUsed, then size, then chunk offsets. Live references hold
      // disjoint chunk offsets, so distinct references differ at the latest there; full equality,
      // or null chunks, is treated as an inconsistency.
      if (o1 == o2)
        return 0;
      {
        int hitCmp = MathX.compare(o1.getHit(), o2.getHit());
        if (hitCmp != 0)
          return hitCmp;
      }
      {
        long lastUsedDiff = o1.getLastUsed() - o2.getLastUsed();
        if (lastUsedDiff != 0L)
          return lastUsedDiff < 0 ? -1 : 1;
      }
      {
        int sizeCmp = MathX.compare(o1.getSize(), o2.getSize());
        if (sizeCmp != 0)
          return sizeCmp;
      }
      {
        int[] chunks1 = o1.getChunks();
        int[] chunks2 = o2.getChunks();

        if (chunks1 != null && chunks2 != null) {
          {
            int chunkCountCmp = MathX.compare(chunks1.length, chunks2.length);
            if (chunkCountCmp != 0)
              return chunkCountCmp;
          }

          {
            for (int ii = 0; ii < chunks1.length; ii++) {
              int chunkCmp = MathX.compare(chunks1[ii], chunks2[ii]);
              if (chunkCmp != 0)
                return chunkCmp;
            }
          }

        }
      }
      throw new CdProgrammingException("internal error: inconsistent store reference");
    }
  }
}
