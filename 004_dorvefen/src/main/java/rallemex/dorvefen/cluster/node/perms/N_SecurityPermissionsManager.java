/*
 * Keeps the fact permission definition for each role and schema, as pushed by cache events. It
 * also builds and caches, on demand, a bitmap of the permitted fact rows for each role, schema,
 * definition and bitmap container. A switch event replaces a role's definition and drops every
 * bitmap built for that role and schema. Unload and remove-all events drop both the definitions
 * and the bitmaps of the schema. Lookups read the concurrent map first and enter the synchronized
 * build path only on a miss.
 */
package rallemex.dorvefen.cluster.node.perms;

import rallemex.dorvefen.cluster.node.engine.N_CacheEventListener;
import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class N_SecurityPermissionsManager implements N_CacheEventListener {
   /**
    * Holds the latest definition for each role and schema; createPermissions reads it to detect a
    * switch that happened while a bitmap was being built.
    */
   private final Map<N_SecurityPermissionsKey.RoleSchema, S_FactPermsDef> permsDefinitions;
   /**
    * Built bitmaps under the full key. OlapOneBitmap.INSTANCE is stored when a definition yields
    * no bitmap builder, so that result is cached as well.
    */
   private final Map<N_SecurityPermissionsKey, OlapBitmap> perms;

   public N_SecurityPermissionsManager() {
      permsDefinitions = new ConcurrentHashMap<>();
      perms = new ConcurrentHashMap<>();
   }

   /**
    * The loading events leave both maps untouched; only the unload, remove-all and switch events
    * below change them.
    */
   @Override
   public void onSchemaLoadedDone(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaLoaded(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaLoadedOnError(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaIncrLoaded(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef) {
   }

   @Override
   public void onSchemaUnloaded(S_SchemaRef schemaRef) {
      removeAllPermissions(schemaRef);
   }

   @Override
   public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef) {
      removeAllPermissions(schemaRef);
   }

   @Override
   public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef perms) {
      N_SecurityPermissionsKey.RoleSchema key = new N_SecurityPermissionsKey.RoleSchema(roleName, schemaRef);
      permsDefinitions.put(key, perms);
      // Eviction compares only role and schema, so every bitmap built from any earlier definition
      // for this pair is dropped, whatever its container.
      this.perms.entrySet().removeIf(entry -> entry.getKey().asRoleSchema().equals(key));
   }

   @Nullable
   public S_FactPermsDef getSchemaSecurityPermissions(String role, S_SchemaRef schemaRef) {
      N_SecurityPermissionsKey.RoleSchema key = new N_SecurityPermissionsKey.RoleSchema(role, schemaRef);
      S_FactPermsDef permsDef = permsDefinitions.get(key);

      return permsDef;
   }

   /**
    * Null is returned when the permissions resolve to OlapOneBitmap.INSTANCE, whether cached or
    * freshly built, so callers get a bitmap only in the other cases.
    */
   @Nullable
   public OlapBitmap getOrCreateSchemaSecurityPermissions(String role, S_SchemaRef schemaRef, S_FactPermsDef permsDef, N_FactBitmapContainer bitmapContainer) {
      N_SecurityPermissionsKey key = new N_SecurityPermissionsKey(role, schemaRef, permsDef, bitmapContainer);
      OlapBitmap bitmap = perms.get(key);

      // Unsynchronized fast path; a miss is checked again under the lock in createPermissions.
      if (bitmap == null) {
         bitmap = createPermissions(key);
      }

      return bitmap == OlapOneBitmap.INSTANCE ? null : bitmap;
   }

   private void removeAllPermissions(S_SchemaRef schemaRef) {
      for (N_SecurityPermissionsKey.RoleSchema key : permsDefinitions.keySet()) {
         // Schema refs are compared by identity, so only entries holding this exact ref instance
         // are removed; ConcurrentHashMap allows removal while iterating its key set.
         if (key.getSchemaRef() == schemaRef) {
            permsDefinitions.remove(key);
         }
      }

      for (N_SecurityPermissionsKey key : perms.keySet()) {
         if (key.getSchemaRef() == schemaRef) {
            perms.remove(key);
         }
      }
   }

   private OlapBitmap createPermissions(N_SecurityPermissionsKey key) {
      // The lock on the perms map serializes builds for all keys, so two threads that miss on the
      // same key build it only once.
      synchronized(perms) {
         OlapBitmap bitmap = perms.get(key);

         // recheck
         if (bitmap == null) {
            N_FactBitmapContainer bitmapContainer = key.getMeasureGroup();
            S_FactPermsDef permDef = key.getPermsDef();

            OlapBitmapTor tor = permDef.createBitmapTor(key.getRole(), bitmapContainer.getMeasureGroupDef(), bitmapContainer);
            // A null builder is stored as OlapOneBitmap.INSTANCE; otherwise the builder is solved
            // over the container's row count.
            bitmap = (tor == null) ? OlapOneBitmap.INSTANCE : tor.solve(bitmapContainer.getNumberOfRows());

            // check if permissions has been changed while building
            S_FactPermsDef currentPermsDef = permsDefinitions.get(key.asRoleSchema());
            // The definition is compared by identity. If it was switched or removed during the
            // build, the bitmap is returned to this caller but not cached, and the next call for
            // that key builds again.
            if (currentPermsDef == permDef) {
               perms.put(key, bitmap);
            }
         }

         return bitmap;
      }
   }
}
