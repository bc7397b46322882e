/*
 * Extends the Trove int-to-object hash map with a memory estimate: the map object's shallow size,
 * cached in a static after the first call, plus the values, keys and state arrays, and, when the
 * values are owned, the deep size of each one.
 */
package rallemex.dorvefen.cluster.node.facts.sparse;

import rallemex.common.system.CdRamUsageEstimator;

import gnu.trove.TIntObjectHashMap;

public class N_IntObjectHashMap<V> extends TIntObjectHashMap<V> {

    private static long SHALLOW_SIZE_OF = -1L;

    @Override
    protected int capacity() {
        return super.capacity();
    }

    public long sizeOf(boolean ownedValues) {
        long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        // Counts only the values array with its references; the objects it points to are added
        // below when owned.
        size += CdRamUsageEstimator.shallowSizeOf(_values);
        if (ownedValues) {
            for (int mm = 0; mm < _values.length; mm++) {
                // Owned values are cast to int[], so this branch applies only to maps holding int
                // arrays; any other value type fails the cast.
                int[] value = (int[]) _values[mm];
                if (value != null) {
                    size += CdRamUsageEstimator.sizeOf(value);
                }
            }
        }
        size += CdRamUsageEstimator.sizeOf(_set);
        size += CdRamUsageEstimator.sizeOf(_states);
        return size;
    }
}
