/*
 * Pair test used by the non-empty cache, where true means the two members together may have data.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.olap.entity.member.OlapMember;

public interface IOlapCubeCacheNonEmptyBitmap2 {
    boolean isNoEmpty(OlapMember member1,OlapMember member2);
}
