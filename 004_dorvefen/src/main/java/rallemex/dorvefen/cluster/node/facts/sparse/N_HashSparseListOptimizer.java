/*
 * Prices the hash representation by memory: at class load it records the estimated map size for
 * each entry count up to the limit, and computeCost looks up the current size. Sizes at or past
 * MAX_ITEM_COUNT cost Long.MAX_VALUE. Converting another list copies it into a fresh hash list,
 * unless it is already one.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

public class N_HashSparseListOptimizer extends N_SparseListOptimizer {

    public static final int MAX_ITEM_COUNT = 1088;
    private static final long[] COSTS = new long[MAX_ITEM_COUNT];

    static {
        // Empty bitmaps keep value sizes out, matching the sizeOf(false) measurement below.
        int[] BITMAP = new int[0];
        N_IntObjectHashMap<int[]> fake = new N_IntObjectHashMap<>();
        for (int ii = 0; ii < COSTS.length; ii++) {
            fake.put(ii, BITMAP);
            // Measured after the put, so COSTS[ii] is the size with ii + 1 entries; for example,
            // COSTS[0] is the cost of a map holding one entry.
            COSTS[ii] = fake.sizeOf(false);
        }
    }

    public N_HashSparseListOptimizer(int sizeMax, int size) {
        super(sizeMax, size);
    }

    @Override
    public void addIndex(int index) {
        //nothing
    }

    @Override
    public long computeCost() {
        if (size < COSTS.length) {
            return COSTS[size];
        }
        return Long.MAX_VALUE;
    }

    @Override
    public N_SparseList optimize(N_CancellingContext context, N_SparseList other) {
        // A list already in hash form is returned unchanged.
        if (other instanceof N_HashSparseList) {
            return other;
        }
        N_SparseList optimized = new N_HashSparseList(sizeMax);
        optimized = other.copyTo(context, optimized);
        return optimized;
    }
}
