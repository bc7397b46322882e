package rallemex.dorvefen.olap.entity.tuple.dimensionality;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the dimensionality instances created while evaluating a request (the same hierarchies
 * give the same instance), so most comparisons are identity checks.
 */
public class OlapTupleDimensionalityCache {
  private final Map<OlapTupleDimensionality, OlapTupleDimensionality> cache = new HashMap<>();

  /**
   * Returns the first instance stored for equal bits, and later equal instances are not kept.
   * Synchronized, so concurrent callers get the same shared instance.
   */
  public synchronized OlapTupleDimensionality get(OlapTupleDimensionality dimensionality) {
    OlapTupleDimensionality cached = cache.putIfAbsent(dimensionality, dimensionality);
    return cached == null ? dimensionality : cached;
  }
}
