/*
 * Decides whether a computed result may enter the global result cache and reacts to schema
 * lifecycle events. OlapGlobalResultCache calls canCache, the schema callbacks and reset while
 * holding its store lock. configure is expected to run before any of them.
 */
package rallemex.dorvefen.olap.eval.cache.result.cache;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

public interface IOlapResultCachePolicy {
  //
  // Configuration
  //

  void configure(IOlapServiceConfiguration properties) throws OlapConfigurationException;

  //
  // Callbacks
  //

  boolean canCache(OlapEngineRequestContext context, OlapResultCacheKey cacheKey, OlapResultStoreReferenceKey resultKey);

  void onSchemaMerged(OlapSchema schema);

  void onSchemaMergedOnError(OlapSchema schema);

  void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo);

  void onSchemaIncrLoadedOnError(OlapSchema schema);

  void onSchemaUnloaded(OlapSchema schema);

  void onSchemaPartitionsUnloaded(OlapSchema schema);

  void onSchemaPartitionsLoaded(OlapSchema schema);

  void onSchemaPartitionsLoadError(OlapSchema schema);

  //
  // Reset
  //

  void reset();
}
