/*
 * Accepts every result for caching as soon as it is computed and keeps no state, so each schema
 * callback, configure and reset does nothing. canCache always returns true, which means
 * OlapGlobalResultCache stores a result on its first add whenever the key is active and the store
 * takes it.
 */
package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

public class OlapResultCacheImmediatePolicy implements IOlapResultCachePolicy {
  //
  // Configuration
  //

  @Override
  public void configure(IOlapServiceConfiguration properties) throws OlapConfigurationException {
  }

  //
  // Callbacks
  //

  @Override
  public boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey) {
    // Context, keys and rebuild flag are ignored; the store and key-activity checks in
    // OlapGlobalResultCache are the only remaining filters.
    return true;
  }

  @Override
  public void onSchemaMerged(OlapSchema schema) {
  }

  @Override
  public void onSchemaMergedOnError(OlapSchema schema) {
  }

  @Override
  public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
  }

  @Override
  public void onSchemaIncrLoadedOnError(OlapSchema schema) {
  }

  @Override
  public void onSchemaUnloaded(OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsUnloaded(OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsLoaded(OlapSchema schema) {
  }

  @Override
  public void onSchemaPartitionsLoadError(OlapSchema schema) {
  }

  //
  // Reset
  //

  @Override
  public void reset() {
  }
}
