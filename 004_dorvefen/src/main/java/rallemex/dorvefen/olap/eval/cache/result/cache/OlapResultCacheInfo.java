package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.schema.OlapSchema;

import org.jetbrains.annotations.Nullable;

/**
 * What a request found out about the result cache while looking a result up: the schema, the
 * result cache (null when caching is off) and the key of the result.
 */
public class OlapResultCacheInfo<K extends OlapResultStoreReferenceKey> {
  /**
   * Filled step by step during a lookup, so any of these fields may still be null when read.
   */
  @Nullable
  private OlapSchema schema;
  @Nullable
  private OlapResultCache resultCache;
  @Nullable
  private K resultKey;

  public OlapResultCacheInfo() {
  }

  public OlapResultCacheInfo(@Nullable OlapSchema schema) {
    this.schema = schema;
  }

  @Nullable
  public OlapSchema getSchema() {
    return schema;
  }

  public void setSchema(@Nullable OlapSchema schema) {
    this.schema = schema;
  }

  @Nullable
  public OlapResultCache getResultCache() {
    return resultCache;
  }

  public void setResultCache(@Nullable OlapResultCache resultCache) {
    this.resultCache = resultCache;
  }

  @Nullable
  public K getResultKey() {
    return resultKey;
  }

  public void setResultKey(@Nullable K resultKey) {
    this.resultKey = resultKey;
  }

  /**
   * The hash of the MDX of the result, null without result key.
   */
  @Nullable
  public String getMdxHash() {
    // Computes a new SHA-256 on each call, so keep the value when it is needed more than once.
    return resultKey != null ? resultKey.getHash() : null;
  }

  /**
   * A result may be stored: there is a cache and a key.
   */
  public boolean isCacheWriteEnabled() {
    // A schema alone is not enough; both a cache and a key are needed before storing.
    return resultCache != null && resultKey != null;
  }
}
