/*
 * Defines how a result store picks the next reference to evict and keeps its ranking current as
 * references are created, accessed and removed; getReferenceToDelete may return null.
 */
package rallemex.dorvefen.olap.eval.cache.result.store;

import org.jetbrains.annotations.Nullable;

public interface IOlapResultStoreEvictionPolicy {
  boolean isEmpty();

  @Nullable
  OlapResultStoreReference getReferenceToDelete();

  OlapResultStoreReference createAndAddReference(@Nullable OlapResultStoreInformation info,
                                                 OlapResultStoreReferenceKey resultKey,
                                                 int decompressedSize, int size, int[] chunks);

  void recordReferenceAccess(OlapResultStoreReference reference);

  void recordReferenceRemoval(OlapResultStoreReference reference);
}
