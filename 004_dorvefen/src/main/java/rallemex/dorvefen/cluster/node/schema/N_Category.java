/*
 * Caches, for each bitmap container, the bitmap of fact rows that belong to one category's
 * sub-cube. A lookup first checks whether the container indexes the category's base hierarchy, and
 * returns null if it does not. Otherwise a cached bitmap is returned, or a new one is built under
 * a lock from the sub-cube's bitmap builder and stored for later calls.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.facts.N_FactBitmapContainer;
import rallemex.dorvefen.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapZeroBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class N_Category {
   private final S_CategoryDef def;
   private final Map<N_FactBitmapContainer, OlapBitmap> bitmaps;

   public N_Category(S_CategoryDef def) {
      this.def = def;
      bitmaps = new ConcurrentHashMap<>();
   }

   @Override
   public String toString() {
      return def.toString();
   }

   public OlapBitmap getOrCreateCategoryBitmap(N_MdxRequestContext context, N_FactBitmapContainer bitmapContainer) {
      int baseHierarchyIndex = def.getBaseHierarchyIndex();
      // -1 means no base hierarchy, so any container qualifies. Example: base index 3 and a
      // container that does not index hierarchy 3 gives null, and nothing is cached.
      if (baseHierarchyIndex != -1 && !bitmapContainer.isIndexingHierarchy(baseHierarchyIndex)) {
         return null;
      }

      OlapBitmap bitmap = bitmaps.get(bitmapContainer);
      if (bitmap == null) {
         bitmap = getOrCreateBitmap(context, bitmapContainer);
      }

      return bitmap;
   }

   private OlapBitmap getOrCreateBitmap(N_MdxRequestContext context, N_FactBitmapContainer bitmapContainer) {
      synchronized(bitmaps) {

         // create now
         S_FactSubCube subCube = def.getSubCube();
         // A fixed ZERO filter dimensionality is used, so the bitmap depends only on the sub-cube,
         // the request context and the container.
         S_TupleDimensionality filterTupleDim = S_BitSetTupleDimensionality.ZERO;

         OlapBitmapTor tor = subCube.createBitmapTor(context, bitmapContainer, filterTupleDim);
         OlapBitmap bitmap;
         // An empty builder yields the shared OlapZeroBitmap.INSTANCE without solving.
         if (!tor.isEmpty()) {
            bitmap = tor.solve(bitmapContainer.getNumberOfRows());
         } else {
            bitmap = OlapZeroBitmap.INSTANCE;
         }

         // Cached under the container, so later calls for it skip the build.
         bitmaps.put(bitmapContainer, bitmap);
         return bitmap;
      }
   }
}
