/*
 * Caches serialized query results in a store, either in memory or in memory-mapped files, indexed
 * first by cache key and then by result key. An add checks that the key's schema is loaded and
 * grants its permission, asks the policy, then writes to the store; a get reads through the same
 * index and counts hits and misses. Schema events update the loaded-schema set and are forwarded
 * to the policy. Every mutable field is guarded by synchronizing on store, and an unexpected
 * runtime error during add or get invalidates the whole cache for good.
 */
package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.cache.result.store.IOlapResultStoreListener;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultMemoryStore;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultMmapStore;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStore;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReference;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreSerializer;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.common.IOlapProtocol;

import gnu.trove.THashMap;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapGlobalResultCache {
  /**
   * Filled by onSchemaLoaded and emptied by onSchemaUnloaded; keys whose schema is absent are
   * treated as inactive and never get new results.
   */
  private final Set<OlapSchema> loadedSchema = new HashSet<OlapSchema>();
  private final OlapResultStore store;

  /**
   * Outer map per cache key, inner map per result key; inner maps are created on the first
   * successful add and may stay behind empty after removals.
   */
  private final Map<OlapResultCacheKey, Map<OlapResultStoreReferenceKey, OlapResultStoreReference>> allStoreReferences;
  private final IOlapResultCachePolicy cachingPolicy;
  private final boolean cachingGVI;
  private final boolean cachingXMLA;
  private final boolean cachingAlerts;
  private final boolean cachingRDataSources;

  /**
   * Set only by invalidate and never reset in this class, so after one failure add, get and clear
   * do nothing and getStats reports placeholders.
   */
  private boolean invalidated;

  /**
   * Plain int counters updated under the store lock; accessTotal equals hitTotal plus missTotal
   * unless a lookup throws midway.
   */
  private int accessTotal;
  private int hitTotal;
  private int missTotal;
  private int addTotal;

  //
  // Ctor
  //

  public OlapGlobalResultCache(CdVFileSystem vfs, @Nullable File tmpDirectory, boolean compressionEnabled, int resultStoreSize, IOlapResultCachePolicy cachingPolicy,
      boolean cachingGVI, boolean cachingXMLA, boolean cachingAlerts, boolean cachingRDataSources) {
    // The store calls back when it drops a reference, so the index never keeps pointing at a
    // removed result.
    IOlapResultStoreListener listener = new IOlapResultStoreListener() {
      @Override
      public void onReferenceRemoved(OlapResultStoreReference reference) {
        onStoreReferenceRemove(reference);
      }
    };

    // A null temporary directory selects the in-memory store; otherwise results are kept in
    // memory-mapped files under that directory.
    if (tmpDirectory == null) {
      store = new OlapResultMemoryStore(listener, vfs, compressionEnabled, resultStoreSize);
    } else {
      store = new OlapResultMmapStore(listener, vfs, tmpDirectory, compressionEnabled, resultStoreSize);
    }

    allStoreReferences = new HashMap<OlapResultCacheKey, Map<OlapResultStoreReferenceKey, OlapResultStoreReference>>();
    this.cachingPolicy = cachingPolicy;
    this.cachingGVI = cachingGVI;
    this.cachingXMLA = cachingXMLA;
    this.cachingAlerts = cachingAlerts;
    this.cachingRDataSources = cachingRDataSources;
  }

  //
  // Getters
  //

  public boolean isEnabled(IOlapProtocol protocol) {
    // Only GVI and XMLA can be enabled; every other protocol reports caching as off.
    switch (protocol) {
      case GVI:
        return cachingGVI;

      case XMLA:
        return cachingXMLA;

      default:
        return false;
    }
  }

  public boolean isEnabledForAlerts() {
    return cachingAlerts;
  }

  public boolean isEnabledForRDataSources() {
    return cachingRDataSources;
  }

  //
  // Cache
  //

  public OlapResultCacheStats getStats() {
    synchronized (store) {
      if (!invalidated) {
        Set<OlapSchema> schemas = new HashSet<OlapSchema>();

        // Schema count is the number of distinct schemas among the current cache keys.
        for (OlapResultCacheKey cacheKey : allStoreReferences.keySet()) {
          schemas.add(cacheKey.getSchema());
        }

        int schemaCount = schemas.size();
        int referenceCount = allStoreReferences.size();
        int keyCollisions = 0;

        // Counts result keys that share a hash code with an earlier key under the same cache key;
        // hashes 5, 5, 7 give one collision, and equal hashes under different cache keys are not
        // counted.
        for (Map<OlapResultStoreReferenceKey, OlapResultStoreReference> cacheReferences : allStoreReferences.values()) {
          Set<Integer> hashes = new HashSet<Integer>();

          for (OlapResultStoreReferenceKey keys : cacheReferences.keySet()) {
            int hash = keys.hashCode();

            if (!hashes.contains(hash)) {
              hashes.add(hash);
            } else {
              keyCollisions++;
            }
          }
        }

        return new OlapResultCacheStats(
            false, schemaCount, referenceCount, (store.isMemory() ? "MEMORY" : "FILE"), store.isMemory(), store.isMmap(),
            cachingGVI, cachingXMLA, cachingAlerts, cachingRDataSources,
            cachingPolicy.getClass().getName(),
            store.indexSizeOf(), store.sizeOf(), store.sizeOfFiles(), store.getFillPercent(), store.getCompressionRatio(),
            store.getItemCount(), store.getEvictedItemCount(),
            addTotal, accessTotal, hitTotal, missTotal, keyCollisions);
      } else {
        // Once invalidated, every numeric field is -1 and every text field "n/a".
        return new OlapResultCacheStats(
            true, -1, -1, "n/a", false, false,
            false, false, false, false, "n/a",
            -1L, -1L, -1L, -1.0, -1.0, -1, -1,
            -1, -1, -1, -1, -1);
      }
    }
  }

  public void clear(OlapEngineRequestContext context, OlapResultCacheKey key) {
    synchronized (store) {
      if (invalidated) {
        return;
      }

      Map<OlapResultStoreReferenceKey, OlapResultStoreReference> storeReferences = allStoreReferences.get(key);

      if (storeReferences != null) {
        for (Map.Entry<OlapResultStoreReferenceKey, OlapResultStoreReference> entry : storeReferences.entrySet()) {
          OlapResultStoreReference storeReference = entry.getValue();

          // Only references the store actually deleted are reported to the context; the whole
          // inner map is dropped afterwards either way.
          if (store.deleteResult(storeReference, false)) {
            OlapResultStoreReferenceKey storeKey = entry.getKey();
            context.onMdxResultCacheRemoved(key, storeKey);
          }
        }

        allStoreReferences.remove(key);
      }
    }
  }

  //
  // Schema
  //

  public void onSchemaLoaded(OlapSchema schema) {
    synchronized (store) {
      // check loaded schema;
      if (!loadedSchema.add(schema)) {
        throw new RuntimeException("internal error: (load) loaded schema inconsistency");
      }
    }
  }

  public void onSchemaMerged(OlapSchema schema) {
    synchronized (store) {
      cachingPolicy.onSchemaMerged(schema);
    }
  }

  public void onSchemaMergedOnError(OlapSchema schema) {
    synchronized (store) {
      cachingPolicy.onSchemaMergedOnError(schema);
    }
  }

  public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
    synchronized (store) {
      cachingPolicy.onSchemaIncrLoaded(schema, incrLoadInfo);
    }
  }

  public void onSchemaIncrLoadedOnError(OlapSchema schema) {
    synchronized (store) {
      cachingPolicy.onSchemaIncrLoadedOnError(schema);
    }
  }

  public void onSchemaUnloaded(OlapSchema schema) {
    synchronized (store) {
      // check loaded schema;
      if (!loadedSchema.remove(schema)) {
        throw new CdProgrammingException("internal error: (unload) loaded schema inconsistency");
      }

      cachingPolicy.onSchemaUnloaded(schema);
    }
  }

  public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
    synchronized (store) {
      cachingPolicy.onSchemaPartitionsUnloaded(schema);
    }
  }

  public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
    synchronized (store) {
      cachingPolicy.onSchemaPartitionsLoaded(schema);
    }
  }

  public void onSchemaPartitionsLoadError(OlapSchema schema) {
    synchronized (store) {
      cachingPolicy.onSchemaPartitionsLoadError(schema);
    }
  }

  public boolean isKeyActive(OlapResultCacheKey key) {
    synchronized (store) {
      OlapSchema schema = key.getSchema();
      IOlapSchemaPermission perms = key.getSchemaPermission();

      // Also called from unsafeAddResult while the lock is already held; Java monitors are
      // reentrant, so the nested synchronized block does not block.
      return loadedSchema.contains(schema) && schema.containsSecurityPermissions(perms);
    }
  }

  //
  // Result
  //

  public boolean addResult(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey,
      OlapResultStoreSerializer resultSerializer) {
    {
      OlapSchema schema = cacheKey.getSchema();

      // Checked before taking the lock, so requests that may not use the cache never wait on it.
      if (!context.canUseResultCache(schema)) {
        return false;
      }
    }

    synchronized (store) {
      if (invalidated) {
        return false;
      }

      // Any runtime error from the index, store or policy is logged and turns the cache off
      // instead of reaching the caller.
      try {
        return unsafeAddResult(context, cacheKey, resultKey, resultSerializer);
      } catch (RuntimeException ex) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] invalidated due to an unexpected error (add-result)", ex);
        invalidate();
        return false;
      }
    }
  }

  private boolean unsafeAddResult(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey,
      OlapResultStoreSerializer resultSerializer) {
    // Results for schemas that are not loaded, or that lack the key's permission, are refused.
    if (!isKeyActive(cacheKey)) {
      return false;
    }

    Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references = allStoreReferences.get(cacheKey);

    if (references != null) {
      OlapResultStoreReference existingStoreReference = references.get(resultKey);

      // A result already cached counts as a store access and the add reports false, so addTotal
      // counts only new entries.
      if (existingStoreReference != null) {
        store.recordReferenceAccess(existingStoreReference);
        return false;
      }
    }

    if (!cachingPolicy.canCache(context, cacheKey, resultKey)) {
      return false;
    }

    // The store may decline the result and return null, in which case the index stays unchanged.
    OlapResultStoreReference storeReference = store.addResult(resultKey, resultSerializer);

    if (storeReference == null) {
      return false;
    }

    if (references == null) {
      // The inner map is created only once a result has been stored, so refused adds leave no
      // empty entries.
      references = new THashMap<OlapResultStoreReferenceKey, OlapResultStoreReference>();
      allStoreReferences.put(cacheKey, references);
    }

    references.put(resultKey, storeReference);
    addTotal++;

    return true;
  }

  @Nullable
  public OlapResultStoreDeSerializer getResult(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
    {
      OlapSchema schema = cacheKey.getSchema();

      if (!context.canUseResultCache(schema)) {
        return null;
      }
    }

    synchronized (store) {
      if (invalidated) {
        return null;
      }

      try {
        return unsafeGetResult(cacheKey, resultKey);
      } catch (RuntimeException ex) {
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.error("[result-cache] invalidated due to an unexpected error (get-result)", ex);
        invalidate();
        return null;
      }
    }
  }

  @Nullable
  private OlapResultStoreDeSerializer unsafeGetResult(OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
    // Every lookup that gets past the invalidation check counts as an access, whether it hits or
    // misses.
    accessTotal++;

    Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references = allStoreReferences.get(cacheKey);

    if (references == null) {
      missTotal++;
      return null;
    }

    OlapResultStoreReference storeReference = references.get(resultKey);

    if (storeReference == null) {
      missTotal++;
      return null;
    }

    OlapResultStoreDeSerializer result = store.getResult(storeReference);

    // The store no longer has the result, so the dead reference is dropped and the lookup counts
    // as a miss; the next get for that key then misses without going to the store.
    if (result == null) {
      missTotal++;
      references.remove(resultKey);
    } else {
      hitTotal++;
    }

    return result;
  }

  private void onStoreReferenceRemove(OlapResultStoreReference reference) {
    // No map from result key back to cache keys is kept, so every inner map is scanned and the
    // cost grows with the number of cache keys.
    OlapResultStoreReferenceKey mdx = reference.getResultKey();

    // TODO: optimize: store the reverse index mdx key to cacheKeys
    for (Map<OlapResultStoreReferenceKey, OlapResultStoreReference> references : allStoreReferences.values()) {
      references.remove(mdx);
    }
  }

  /**
   * The store itself is left as it is; only the index and the policy's state are cleared.
   */
  private void invalidate() {
    invalidated = true;

    allStoreReferences.clear();
    cachingPolicy.reset();
  }
}
