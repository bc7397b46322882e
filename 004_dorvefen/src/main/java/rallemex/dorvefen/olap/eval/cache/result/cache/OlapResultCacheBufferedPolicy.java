/*
 * Lets a result enter the cache only when the same request comes a second time, while
 * cache-rebuild requests are accepted at once. The first canCache call for a cache key and result
 * key records the pair and declines; a later call for a recorded pair accepts it and forgets it.
 * Pending pairs sit in a bounded map whose size comes from the "bufferedRequestCount" setting,
 * default 1024, and the oldest are dropped when it overflows. Schema errors and unloads discard
 * that schema's pending pairs. configure must run before any other method, since the map is null
 * until then.
 */
package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OlapResultCacheBufferedPolicy implements IOlapResultCachePolicy {
  public static final String PROP_BUFFERED_REQUEST_COUNT_ = "rcp.bufferedRequestCount";
  public static final String PROP_BUFFERED_REQUEST_COUNT = "bufferedRequestCount";
  public static final int DEFAULT_BUFFERED_REQUEST_COUNT = 1024;

  private BufferedRequests bufferedRequests;

  //
  // Configuration
  //

  @Override
  public void configure(IOlapServiceConfiguration properties) throws OlapConfigurationException {
    int bufferedRequestCount = properties.getConfigurationIntProperty(PROP_BUFFERED_REQUEST_COUNT, DEFAULT_BUFFERED_REQUEST_COUNT);
    bufferedRequests = new BufferedRequests(bufferedRequestCount);
  }

  //
  // Callbacks
  //

  @Override
  public boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
    boolean forMdxCacheRebuild = context.isForMdxCacheRebuild();
    BufferedRequestKey bufferedRequestKey = new BufferedRequestKey(cacheKey, resultKey);

    // A rebuild request or a repeated request is accepted, and its pending entry is removed so
    // that another buffering round starts only after a later first request.
    if (forMdxCacheRebuild || bufferedRequests.containsKey(bufferedRequestKey)) {
      bufferedRequests.remove(bufferedRequestKey);
      return true;
    }

    // A first request is remembered and declined; with the default size, the 1025th pending pair
    // evicts the eldest one.
    bufferedRequests.put(bufferedRequestKey, true);
    return false;
  }

  @Override
  public void onSchemaMerged(OlapSchema schema) {
  }

  @Override
  public void onSchemaMergedOnError(OlapSchema schema) {
    clearBufferedRequests(schema);
  }

  @Override
  public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
  }

  @Override
  public void onSchemaIncrLoadedOnError(OlapSchema schema) {
    clearBufferedRequests(schema);
  }

  @Override
  public void onSchemaUnloaded(OlapSchema schema) {
    clearBufferedRequests(schema);
  }

  @Override
  public void onSchemaPartitionsUnloaded(OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsLoaded(OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsLoadError(OlapSchema schema) {
    clearBufferedRequests(schema);
  }

  private void clearBufferedRequests(OlapSchema schema) {
    List<BufferedRequestKey> toRemove = null;

    // Matching keys are collected first and removed afterwards, because removing from the map
    // while iterating its key set would throw ConcurrentModificationException.
    for (BufferedRequestKey key : bufferedRequests.keySet()) {
      if (key.cacheKey.getSchema().equals(schema)) {
        if (toRemove == null) {
          toRemove = new ArrayList<BufferedRequestKey>();
        }

        toRemove.add(key);
      }
    }

    if (toRemove != null) {
      for (BufferedRequestKey key : toRemove) {
        bufferedRequests.remove(key);
      }
    }
  }

  //
  // Reset
  //

  @Override
  public void reset() {
    bufferedRequests.clear();
  }

  //
  // LRU
  //

  static class BufferedRequests extends LinkedHashMap<BufferedRequestKey, Boolean> {
    private static final long serialVersionUID = 3262175583911154068L;

    private final int maxSize;

    public BufferedRequests(int maxSize) {
      // The third argument sets access order, and removeEldestEntry runs after each put, so the
      // map never holds more than maxSize entries.
      super(16, 0.75f, true);
      this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<BufferedRequestKey, Boolean> eldest) {
      return size() > maxSize;
    }
  }

  /**
   * Holds only the result key's hash code and MDX size, not the key itself, so two result keys
   * under one cache key that agree on both count as the same request.
   */
  static class BufferedRequestKey {
    private final OlapResultCacheKey cacheKey;
    private final int resultKeyHash;
    private final int resultKeyMdxSize;

    public BufferedRequestKey(OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
      this.cacheKey = cacheKey;
      resultKeyHash = resultKey.hashCode();
      resultKeyMdxSize = resultKey.getMdxSize();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }

      if ((o == null) || (getClass() != o.getClass())) {
        return false;
      }

      BufferedRequestKey that = (BufferedRequestKey) o;

      if (resultKeyHash != that.resultKeyHash) {
        return false;
      }

      if (resultKeyMdxSize != that.resultKeyMdxSize) {
        return false;
      }

      if (cacheKey != null ? !cacheKey.equals(that.cacheKey) : that.cacheKey != null) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      int result = cacheKey != null ? cacheKey.hashCode() : 0;
      result = 31 * result + resultKeyHash;
      result = 31 * result + resultKeyMdxSize;
      return result;
    }
  }
}
