/*
 * Per-member test used by the non-empty cache, where true means the member may have data.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.olap.entity.member.OlapMember;

@FunctionalInterface
public interface IOlapCubeCacheNonEmptyBitmap1 {
    boolean isNoEmpty(OlapMember member1);
}
