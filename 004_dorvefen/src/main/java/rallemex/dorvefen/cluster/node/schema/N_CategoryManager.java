/*
 * Registers category definitions for one hierarchy scope and finds them again by schema, hierarchy
 * index, member index and cache id. Adding a category also adds the children passed with it, and
 * each one is checked to match the manager's scope. A lookup builds the same key and returns null
 * when nothing was registered under it.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class N_CategoryManager {
   private final OlapHierarchyScope scope;
   private final Map<N_CategoryKey, N_Category> categories;

   public N_CategoryManager(OlapHierarchyScope scope) {
      categories = new ConcurrentHashMap<>();
      this.scope = scope;
   }

   public void addCategory(N_Schema schema, S_CategoryDef category, List<S_CategoryDef> children) {
      addCategory(schema, category);
      for (S_CategoryDef child : children) {
         addCategory(schema, child);
      }
   }

   private void addCategory(N_Schema schema, S_CategoryDef categoryDef) {
      OlapHierarchyScope categoryScope = categoryDef.getScope();
      // Children are checked one at a time, so earlier ones are already stored when a later child
      // fails this check.
      if (!categoryScope.equals(scope)) {
         throw new RuntimeException("internal error: unexpected scope [" + categoryScope + "] [" + scope + "] for category [" + categoryDef + "]");
      }

      N_CategoryKey key = new N_CategoryKey(categoryScope, schema, categoryDef.getHierarchyIndex(), categoryDef.getMemberIndex(), categoryDef.getCacheId());
      // A definition with the same key replaces the previous category, and the old category's
      // cached bitmaps go with it.
      categories.put(key, new N_Category(categoryDef));
   }

   @Nullable
   public N_Category getCategory(N_Schema schema, int hierarchyIndex, int memberIndex, long cacheId) {
      // Uses the manager's own scope, which by the check in addCategory equals every stored
      // category's scope.
      N_CategoryKey key = new N_CategoryKey(scope, schema, hierarchyIndex, memberIndex, cacheId);
      return categories.get(key);
   }

}
