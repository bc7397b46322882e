/*
 * Caches, per cube, bitmaps that mark which members or member pairs of indexed hierarchies have
 * facts in a measure group. OlapNonEmptyCacheManager computes the bitmaps, which are stored under
 * keys made of a measure group reference and one or two hierarchies. The returned lambdas or
 * NaturalOrder/ReverseOrder objects read bits by unique hierarchy member index. The create methods
 * compute on a miss, while the getOrCreate methods reuse a cached bitmap and compute only when the
 * policy is ON_DEMAND and the caller allows blocking.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.builder.type.NonEmptyCachePolicy;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.OlapServerCheckedCancelledRequestException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapCubeNonEmptyCache {
    private final OlapNonEmptyCacheManager manager;
    private final OlapRegularCube cube;
    private final boolean acceptOnDemandCreation;
    /**
     * Single-hierarchy bitmaps, one bit per unique hierarchy member index.
     */
    private final Map<OlapCubeNonEmptyCacheKey1,OlapBitmap> bitmaps1;
    /**
     * Pair bitmaps, laid out row-major as index1 * memberCount(hierarchy2) + index2.
     */
    private final Map<OlapCubeNonEmptyCacheKey2,OlapBitmap> bitmaps2;

    public OlapCubeNonEmptyCache(OlapNonEmptyCacheManager manager,NonEmptyCachePolicy cachePolicy,OlapRegularCube cube) {
        this.bitmaps1 = new ConcurrentHashMap<>();
        this.bitmaps2 = new ConcurrentHashMap<>();
        this.manager = manager;
        this.cube = cube;
        // A cube whose policy is NONE must not build this object; that case is rejected as an
        // internal error.
        if (cachePolicy == NonEmptyCachePolicy.NONE)
            throw new RuntimeException("internal error: schema [" + cube.getSchema().getName() + "] cube [" + cube.getNameX() + "] unexpected NON EMPTY cache [" + cachePolicy + "]");
        // Any policy other than ON_DEMAND makes the getOrCreate methods return null on a cache
        // miss instead of computing.
        this.acceptOnDemandCreation = cachePolicy == NonEmptyCachePolicy.ON_DEMAND;
    }

    public void clear() {
        // Only the maps are emptied: lookups already returned keep reading the bitmaps they
        // captured, while new requests recompute.
        manager.clear(cube);
        bitmaps1.clear();
        bitmaps2.clear();
    }

    public IOlapCubeCacheNonEmptyBitmap1 createCache1(IOlapCancellingContext context,OlapFactMeasureGroupBaseManager measureGroup,OlapHierarchy hierarchy) {
        // Unlike getOrCreateCache1, a hierarchy that does not index the measure group is an
        // internal error here, not a pass-through.
        if (!measureGroup.isIndexedBy(hierarchy)) {
            throw new RuntimeException("internal error: schema [" + cube.getSchema().getName() + "] cube [" + cube.getNameX() + "] unexpected non indexing hierarchy [" + hierarchy.getNameX() + "]");
        }

        S_MeasureGroupRef measureGroupRef = measureGroup.getClusterRef();
        OlapCubeNonEmptyCacheKey1 key = new OlapCubeNonEmptyCacheKey1(measureGroupRef,hierarchy);
        // The mapping function cannot throw a checked exception, so cancellation is rethrown
        // unchecked; computeIfAbsent then stores nothing and a later call retries, and concurrent
        // calls for the same key wait on this one computation.
        OlapBitmap bitmap = bitmaps1.computeIfAbsent(key,k -> {
            try {
                return manager.calculateNoEmptyBitmap1(context,cube,measureGroupRef,hierarchy);
            } catch (OlapServerCheckedCancelledRequestException ex) {
                throw new OlapServerCancelledRequestException(ex.getMessage());
            }
        });
        // The lambda captures the bitmap itself, not the map, so it keeps working after clear().
        return member->bitmap.getBit(member.getUniqueHierarchyMemberIndex());
    }

    @Nullable
    public IOlapCubeCacheNonEmptyBitmap1 getOrCreateCache1(IOlapCancellingContext context,OlapFactMeasureGroupBaseManager measureGroup,OlapHierarchy hierarchy,boolean blocking) {
        // A hierarchy that does not index the measure group cannot filter, so every member is
        // reported non-empty.
        if (!measureGroup.isIndexedBy(hierarchy))
            return member->true;

        OlapCubeNonEmptyCacheKey1 key = new OlapCubeNonEmptyCacheKey1(measureGroup.getClusterRef(),hierarchy);
        OlapBitmap existingCache = bitmaps1.get(key);
        if (existingCache != null) {
            return member->existingCache.getBit(member.getUniqueHierarchyMemberIndex());
        }
        // Null tells the caller that no bitmap is available now, either because on-demand creation
        // is off or because the caller cannot wait.
        if (!acceptOnDemandCreation)
            return null;
        if (!blocking)
            return null;
        return createCache1(context,measureGroup,hierarchy);
    }

    public IOlapCubeCacheNonEmptyBitmap2 createCache2(IOlapCancellingContext context,OlapFactMeasureGroupBaseManager measureGroup,OlapHierarchy hierarchy1,OlapHierarchy hierarchy2) {
        if (!measureGroup.isIndexedBy(hierarchy1))
            throw new RuntimeException("internal error: schema [" + cube.getSchema().getName() + "] cube [" + cube.getNameX() + "] unexpected non indexing hierarchy [" + hierarchy1.getNameX() + "]");
        if (!measureGroup.isIndexedBy(hierarchy2))
            throw new RuntimeException("internal error: schema [" + cube.getSchema().getName() + "] cube [" + cube.getNameX() + "] unexpected non indexing hierarchy [" + hierarchy2.getNameX() + "]");

        S_MeasureGroupRef measureGroupRef = measureGroup.getClusterRef();
        // Only the natural key is checked and stored on this path; a bitmap cached under the
        // swapped order is not reused here.
        OlapCubeNonEmptyCacheKey2 key = new OlapCubeNonEmptyCacheKey2(measureGroup.getClusterRef(),hierarchy1,hierarchy2);
        OlapBitmap bitmap = bitmaps2.computeIfAbsent(key,k -> {
            try {
                return manager.calculateNoEmptyBitmap2(context,cube,measureGroupRef,hierarchy1,hierarchy2);
            } catch (OlapServerCheckedCancelledRequestException ex) {
                throw new OlapServerCancelledRequestException(ex.getMessage());
            }
        });
        // hierarchy2's member count is the row length of the row-major layout.
        return new NaturalOrder(bitmap,hierarchy2.getMemberCount());
    }

    @Nullable
    public IOlapCubeCacheNonEmptyBitmap2 getOrCreateCache2(IOlapCancellingContext context,OlapFactMeasureGroupBaseManager measureGroup,OlapHierarchy hierarchy1,OlapHierarchy hierarchy2,boolean blocking) {
        // If either hierarchy does not index the measure group, every pair is reported non-empty.
        if (!measureGroup.isIndexedBy(hierarchy1) || !measureGroup.isIndexedBy(hierarchy2))
            return (member1,member2)->true;

        // The swapped order is probed first; in that bitmap the rows run over hierarchy1, so
        // hierarchy1's member count becomes the row length.
        OlapCubeNonEmptyCacheKey2 reverseKey = new OlapCubeNonEmptyCacheKey2(measureGroup.getClusterRef(),hierarchy2,hierarchy1);
        OlapBitmap cache = bitmaps2.get(reverseKey);
        if (cache != null)
            return new ReverseOrder(cache,hierarchy1.getMemberCount());

        OlapCubeNonEmptyCacheKey2 naturalKey = new OlapCubeNonEmptyCacheKey2(measureGroup.getClusterRef(),hierarchy1,hierarchy2);
        cache = bitmaps2.get(naturalKey);
        if (cache != null)
            return new NaturalOrder(cache,hierarchy2.getMemberCount());

        if (!acceptOnDemandCreation)
            return null;
        if (!blocking)
            return null;
        return createCache2(context,measureGroup,hierarchy1,hierarchy2);
    }

    private static class NaturalOrder implements IOlapCubeCacheNonEmptyBitmap2 {
        private final OlapBitmap cache;
        private final int size2;

        NaturalOrder(OlapBitmap cache,int size2) {
            this.cache = cache;
            this.size2 = size2;
        }

        @Override
        public boolean isNoEmpty(OlapMember member1,OlapMember member2) {
            // Row-major position: with 5 members in hierarchy2, member1 index 2 and member2 index
            // 3 give bit 2 * 5 + 3 = 13.
            int pos = member1.getUniqueHierarchyMemberIndex() * size2 + member2.getUniqueHierarchyMemberIndex();
            return cache.getBit(pos);
        }
    }

    private final static class ReverseOrder extends NaturalOrder {

        ReverseOrder(OlapBitmap cache,int size2) {
            super(cache,size2);
        }

        @Override
        public boolean isNoEmpty(OlapMember member1,OlapMember member2) {
            // Swapping the arguments reads a bitmap built for (hierarchy2, hierarchy1): with 4
            // members in hierarchy1, member2 index 1 and member1 index 3 give bit 1 * 4 + 3 = 7.
            return super.isNoEmpty(member2,member1);
        }
    }
}
