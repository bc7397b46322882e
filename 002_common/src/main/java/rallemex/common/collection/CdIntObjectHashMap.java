/*
 * Trove int-to-object hash map that adds a memory estimate based on the lengths of its _values and
 * _set arrays.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;

import gnu.trove.TIntObjectHashMap;

public class CdIntObjectHashMap<V> extends TIntObjectHashMap<V> {

  public CdIntObjectHashMap() {
  }

  public CdIntObjectHashMap(int capacity) {
    super(capacity);
  }

  public long sizeOf() {
    return CdRamUsageEstimator.sizeOf(this, _values.length, _set.length);
  }
}
