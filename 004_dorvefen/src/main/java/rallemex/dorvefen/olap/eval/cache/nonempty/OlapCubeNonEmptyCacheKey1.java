/*
 * Value key for single-hierarchy bitmaps, pairing a measure group reference with one hierarchy.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

public class OlapCubeNonEmptyCacheKey1 {
    private final S_MeasureGroupRef s_measureGroupRef;
    private final OlapHierarchy hierarchy;

    public OlapCubeNonEmptyCacheKey1(S_MeasureGroupRef s_measureGroupRef,OlapHierarchy hierarchy) {
        this.s_measureGroupRef = s_measureGroupRef;
        this.hierarchy = hierarchy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals this key.
        if (o == null || getClass() != o.getClass()) return false;
        OlapCubeNonEmptyCacheKey1 that = (OlapCubeNonEmptyCacheKey1) o;
        // Both fields must be non-null, since equals and hashCode call methods on them.
        if (!s_measureGroupRef.equals(that.s_measureGroupRef)) return false;
        return hierarchy.equals(that.hierarchy);
    }
    @Override
    public int hashCode() {
        int result = s_measureGroupRef.hashCode();
        result = 31 * result + hierarchy.hashCode();
        return result;
    }
}
