package rallemex.dorvefen.olap.eval.cache.result.cache;

/**
 * Where the MDX results are cached: nowhere, in the Java heap or in memory-mapped files.
 */
public enum OlapResultCacheMode {
  /**
   * OFF means no result is cached at all.
   */
  OFF,
  MEMORY,
  FILE
}
