/*
 * Holds a snapshot of result-cache figures and turns it into labelled, locale-formatted text for
 * display. Every value arrives through the constructor and never changes afterwards. getStats
 * builds a fresh ordered map on each call. The getters expose a subset of the raw numbers,
 * including schemaCount and keyCount, which getStats does not show. An invalidated snapshot
 * reduces the map to a single entry.
 */
package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.common.utils.CdSizeUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class OlapResultCacheStats {
  private final boolean invalidated;
  private final int schemaCount;
  private final int keyCount;
  private final String mode;
  private final String cachingPolicy;
  /**
   * These two flags decide whether getStats reports storeRamSize, storeFileSize or both, and each
   * is checked on its own.
   */
  private final boolean isMemory;
  private final boolean isMmap;
  private final boolean cachingGVI;
  private final boolean cachingXMLA;
  private final boolean cachingAlerts;
  private final boolean cachingRDataSources;
  private final long indexRamSize;
  private final long storeRamSize;
  private final long storeFileSize;
  /**
   * This value is printed as is with a percent sign appended, so it is expected as a percentage
   * from 0 to 100 rather than a fraction.
   */
  private final double storeFillPercent;
  private final double storeCompressionRatio;
  private final int storeItemCount;
  private final int storeEvictedItemCount;
  private final int addTotal;
  private final int accessTotal;
  private final int hitTotal;
  private final int missTotal;
  private final int keyCollisions;

  /**
   * The parameter order differs from the field order: isMemory and isMmap follow mode, and
   * cachingPolicy comes after the four caching flags, so positional callers must match this list
   * and not the field declarations.
   */
  public OlapResultCacheStats(boolean invalidated, int schemaCount, int keyCount,
                              String mode, boolean isMemory, boolean isMmap, boolean cachingGVI,
                              boolean cachingXMLA, boolean cachingAlerts, boolean cachingRDataSources,
                              String cachingPolicy, long indexRamSize,
                              long storeRamSize, long storeFileSize,
                              double storeFillPercent, double storeCompressionRatio,
                              int storeItemCount, int storeEvictedItemCount,
                              int addTotal, int accessTotal, int hitTotal,
                              int missTotal, int keyCollisions) {
    this.invalidated = invalidated;
    this.schemaCount = schemaCount;
    this.keyCount = keyCount;
    this.mode = mode;
    this.isMemory = isMemory;
    this.isMmap = isMmap;
    this.cachingGVI = cachingGVI;
    this.cachingXMLA = cachingXMLA;
    this.cachingAlerts = cachingAlerts;
    this.cachingRDataSources = cachingRDataSources;
    this.cachingPolicy = cachingPolicy;
    this.indexRamSize = indexRamSize;
    this.storeRamSize = storeRamSize;
    this.storeFileSize = storeFileSize;
    this.storeFillPercent = storeFillPercent;
    this.storeCompressionRatio = storeCompressionRatio;
    this.storeItemCount = storeItemCount;
    this.storeEvictedItemCount = storeEvictedItemCount;
    this.addTotal = addTotal;
    this.accessTotal = accessTotal;
    this.hitTotal = hitTotal;
    this.missTotal = missTotal;
    this.keyCollisions = keyCollisions;
  }

  /**
   * Returns a LinkedHashMap, so entries come out in insertion order, which is the display order.
   * The locale drives digit grouping and the decimal separator of every number, so the same
   * snapshot can render as 25.00% or 25,00%.
   */
  public Map<String, String> getStats(Locale locale) {
    Map<String, String> stats = new LinkedHashMap<>();
    // When invalidated is set, only the Invalidated entry is emitted. Otherwise each rate divides
    // by its total but substitutes 1 for a zero total, so an empty cache shows 0.00% instead of
    // NaN. With hitTotal 30 and accessTotal 120, the hit entry reads 25.00% ( hit : 30 ). The
    // evicted rate uses storeEvictedItemCount over addTotal.
    if (invalidated)
      stats.put("Invalidated", "yes");
    else {
      // mode
      stats.put("Mode", mode);

      // caching GVI
      stats.put("Caching GVI", String.valueOf(cachingGVI));

      // caching XMLA
      stats.put("Caching XMLA", String.valueOf(cachingXMLA));

      // caching Alerts
      stats.put("Caching Alerts", String.valueOf(cachingAlerts));

      // caching R DataSources
      stats.put("Caching R DataSources", String.valueOf(cachingRDataSources));

      // caching policy
      stats.put("Caching Policy", cachingPolicy);

      // ram size
      if (isMemory)
        stats.put("RAM Size", CdSizeUtils.format(locale, storeRamSize));

      // disk size
      if (isMmap)
        stats.put("File Size", CdSizeUtils.format(locale, storeFileSize));

      // fill percent
      stats.put("Fill", String.format(locale, "%.2f%%", storeFillPercent));

      // compression ratio
      stats.put("Compression Rate", String.format(locale, "%.2f", storeCompressionRatio));

      // cached results
      stats.put("Results", String.format(locale, "%,d ( total : %,d)", storeItemCount, addTotal));

      // evicted rate
      stats.put("Evicted Rate", String.format(locale, "%.2f%% ( evicted : %,d )", 100. * ((double) storeEvictedItemCount / (double) (addTotal == 0 ? 1 : addTotal)), storeEvictedItemCount));

      // hit rate
      stats.put("Hit Rate", String.format(locale, "%.2f%% ( hit : %,d )", 100. * ((double) hitTotal / (double) (accessTotal == 0 ? 1 : accessTotal)), hitTotal));

      // miss rate
      stats.put("Miss Rate", String.format(locale, "%.2f%% ( miss : %,d )", 100. * ((double) missTotal / (double) (accessTotal == 0 ? 1 : accessTotal)), missTotal));

      // index ram size
      stats.put("Index RAM Size", CdSizeUtils.format(locale, indexRamSize));

      // Key Collisions
      stats.put("Key Collisions", String.format(locale, "%,d", keyCollisions));
    }
    return stats;
  }

  public boolean isInvalidated() {
    return invalidated;
  }

  public int getSchemaCount() {
    return schemaCount;
  }

  public int getKeyCount() {
    return keyCount;
  }

  public String getMode() {
    return mode;
  }

  public String getCachingPolicy() {
    return cachingPolicy;
  }

  public long getStoreRamSize() {
    return storeRamSize;
  }

  public double getStoreFillPercent() {
    return storeFillPercent;
  }

  public int getStoreItemCount() {
    return storeItemCount;
  }

  public int getStoreEvictedItemCount() {
    return storeEvictedItemCount;
  }

  public int getAddTotal() {
    return addTotal;
  }

  public int getAccessTotal() {
    return accessTotal;
  }

  public int getHitTotal() {
    return hitTotal;
  }

  public int getMissTotal() {
    return missTotal;
  }
}
