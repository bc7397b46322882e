/*
 * Value key for pair bitmaps in which the two hierarchies are order-sensitive, so (g, A, B) and
 * (g, B, A) are different keys.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

public class OlapCubeNonEmptyCacheKey2 {
    private final S_MeasureGroupRef s_measureGroupRef;
    private final OlapHierarchy hierarchy1;
    private final OlapHierarchy hierarchy2;

    public OlapCubeNonEmptyCacheKey2(S_MeasureGroupRef s_measureGroupRef,OlapHierarchy hierarchy1,OlapHierarchy hierarchy2) {
        this.s_measureGroupRef = s_measureGroupRef;
        this.hierarchy1 = hierarchy1;
        this.hierarchy2 = hierarchy2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OlapCubeNonEmptyCacheKey2 that = (OlapCubeNonEmptyCacheKey2) o;
        if (!s_measureGroupRef.equals(that.s_measureGroupRef)) return false;
        // Fields are compared position by position, which keeps the order; OlapCubeNonEmptyCache
        // probes both orders itself.
        if (!hierarchy1.equals(that.hierarchy1)) return false;
        return hierarchy2.equals(that.hierarchy2);
    }
    @Override
    public int hashCode() {
        int result = s_measureGroupRef.hashCode();
        result = 31 * result + hierarchy1.hashCode();
        // The 31 multiplier makes the hash depend on order, matching equals; all three fields must
        // be non-null.
        result = 31 * result + hierarchy2.hashCode();
        return result;
    }
}
