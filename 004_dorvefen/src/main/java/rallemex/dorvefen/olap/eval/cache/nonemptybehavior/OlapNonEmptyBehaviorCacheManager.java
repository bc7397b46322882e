/*
 * Hands out one OlapNonEmptyBehaviorCache per schema permission, creating it on first request;
 * clearing drops caches, and the next request for that permission then gets a new, empty one.
 */
package rallemex.dorvefen.olap.eval.cache.nonemptybehavior;

import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.Nullable;

public class OlapNonEmptyBehaviorCacheManager {
  private final ConcurrentMap<IOlapSchemaPermission, OlapNonEmptyBehaviorCache> caches;

  public OlapNonEmptyBehaviorCacheManager() {
    caches = new ConcurrentHashMap<IOlapSchemaPermission, OlapNonEmptyBehaviorCache>();
  }

  public OlapNonEmptyBehaviorCache getOrCreateNonEmptyBehaviorCache(IOlapSchemaPermission perms) {
    // computeIfAbsent runs atomically, so concurrent first calls for the same permission all
    // receive one shared instance.
    return caches.computeIfAbsent(perms, OlapNonEmptyBehaviorCache::new);
  }

  /**
   * A null argument clears the caches of every permission; a non-null one removes only that
   * permission's cache.
   */
  public void clear(@Nullable IOlapSchemaPermission perms) {
    if (perms != null) {
      caches.remove(perms);
    } else {
      caches.clear();
    }
  }
}
