/*
 * Registry of module factories keyed by module name, with names compared case-insensitively
 * through the map's hashing strategy. Every access locks the map, so registration, lookup and
 * reset may come from different threads.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import gnu.trove.THashMap;

import org.jetbrains.annotations.Nullable;

public class OlapModuleMethodsRepository {
   private final THashMap<String, OlapModuleMethodCallInstrFactory> factories =
      new THashMap<>(OlapCaseInsensitiveName.HASHING_STRATEGY);

   //---------------------------------------------
   public void reset() {
      synchronized (factories) {
         factories.clear();
      }
   }

   //---------------------------------------------
   public void registerModule(OlapModuleMethodCallInstrFactory factory) {
      synchronized (factories) {
         String module = factory.getModuleName();

         // A second factory under the same name, ignoring case, replaces the first.
         factories.put(module, factory);
         OlapLoggers.GENERAL.info("[module] registered [" + module + "]");


         // The first Java factory registered also becomes the "JAVA" entry, and later Java
         // factories leave it in place; a factory whose own name is "JAVA" still overwrites it
         // through the put above.
         if (factory.isJava() && !factories.containsKey("JAVA")) {
            factories.put("JAVA", factory);
         }
      }
   }

   //---------------------------------------------
   @Nullable
   public OlapModuleMethodCallInstrFactory lookupModule(String name) {
      synchronized (factories) {
         // Returns null when no module of that name is registered.
         return factories.get(name);
      }
   }
   //---------------------------------------------
}
