package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;

/**
 * Cluster-side hierarchy: its tuple dimensionality index and how many member indexes its fact
 * bitmaps must cover (it grows with incremental loads).
 */
public class S_HierarchyDef {
    private final String name;
    private final boolean base;
    private final int tupleDimensionalityIndex;
    /**
     * Volatile so that a max raised by resize is seen by other threads reading the array length.
     */
    private volatile int maxUniqueMemberIndex;

    public S_HierarchyDef(String name, boolean base, int tupleDimensionalityIndex, int maxUniqueMemberIndex) {
        this.name = name;
        this.base = base;
        this.tupleDimensionalityIndex = tupleDimensionalityIndex;
        this.maxUniqueMemberIndex = maxUniqueMemberIndex;
    }

    public String getName() {
        return name;
    }

    public boolean isBase() {
        return base;
    }

    public int getTupleDimensionalityIndex() {
        return tupleDimensionalityIndex;
    }

    /**
     * Length of an array indexed by member index: max index + 1.
     */
    public int getMemberIndexArrayLength() {
        // Example: with a max member index of 9, arrays need length 10 for indexes 0 to 9.
        return maxUniqueMemberIndex + 1;
    }

    /**
     * Members are only added, so the max index never shrinks.
     */
    public void resize(N_BuildSchemaContext context, int newMaxUniqueMemberIndex) {
        // A smaller or equal index is ignored, so calls may come in any order.
        if (newMaxUniqueMemberIndex > maxUniqueMemberIndex) {
            maxUniqueMemberIndex = newMaxUniqueMemberIndex;
        }
    }

    @Override
    public String toString() {
        return name + " [" + tupleDimensionalityIndex + "]";
    }
}
