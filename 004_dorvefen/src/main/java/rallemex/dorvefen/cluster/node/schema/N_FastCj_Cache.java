/*
 * Caches, for each fact page, a fast-crossjoin bitmap built from the context's global bitmap for
 * the page, ANDed with the fixed filter-member tuple and with every filter added later. A page's
 * bitmap is computed on its first get. addToFilter ANDs a new filter into every cached bitmap and
 * records it, so pages computed afterwards include it too. In this way, pages built before and
 * after a filter is added both end up with that filter applied.
 */
package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class N_FastCj_Cache {

   private final HashMap<N_FactPage, OlapBitmap> cache = new HashMap<>();
   private final S_FactTupleDef filterMembers;
   /**
    * Null until the first addToFilter call; each entry is a list of tuples that are all added to
    * the AND.
    */
   private List<S_FactTuplesDef> filters;

   N_FastCj_Cache(S_FactTupleDef filterMembers) {
      this.filterMembers = filterMembers;
   }

   public OlapBitmap get(N_FastCrossjoinContext context, N_FactPage factPage) {
      // The context matters only on a miss; a cached bitmap keeps whatever the context of its
      // first caller produced.
      return cache.computeIfAbsent(factPage, fPage -> calc(context, fPage));
   }

   void addToFilter(S_FactTuplesDef newFilter) {
      for (Map.Entry<N_FactPage, OlapBitmap> entry : cache.entrySet()) {
         IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
         // Starts from the cached bitmap and narrows it with each tuple of the new filter.
         // Replacing the value of an existing key during iteration is not a structural change to a
         // HashMap.
         andTor.add(entry.getValue());

         add(entry.getKey(), andTor, newFilter);
         cache.put(entry.getKey(), andTor.asBitmap());
      }

      if (filters == null) {
         filters = new ArrayList<>();
      }

      // Recorded so that pages computed later by calc also get this filter.
      filters.add(newFilter);
   }

   private OlapBitmap calc(N_FastCrossjoinContext context, N_FactPage factPage) {
      IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
      // Order: the page's global bitmap, then the filter members, then every recorded filter in
      // the order added.
      andTor.addForAnd(context.getGlobalBitmap(factPage));
      factPage.addForCj(andTor, filterMembers);
      add(factPage, andTor);

      return andTor.asBitmap();
   }

   private void add(N_FactPage factPage, IBitmapAndTor andTor) {
      if (filters != null) {
         for (int i = 0; i < filters.size(); i++) {
            S_FactTuplesDef filter = filters.get(i);
            add(factPage, andTor, filter);
         }
      }
   }

   private void add(N_FactPage factPage, IBitmapAndTor andTor, S_FactTuplesDef filter) {
      int size = filter.size();
      // Every tuple of the filter is added to the same AND builder.
      for (int i = 0; i < size; i++) {
         S_FactTupleDef tupleDef = filter.get(i);
         factPage.addForCj(andTor, tupleDef);
      }
   }

   public S_FactTupleDef getFilterMembers() {
      return filterMembers;
   }
}
