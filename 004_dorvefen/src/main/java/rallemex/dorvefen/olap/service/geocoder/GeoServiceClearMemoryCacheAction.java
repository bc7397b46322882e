/*
 * Action named "ClearMemoryCache" that empties the geocoding service's in-memory location cache,
 * leaving its cache files untouched.
 */
package rallemex.dorvefen.olap.service.geocoder;

import rallemex.dorvefen.olap.service.GviServiceAction;

public class GeoServiceClearMemoryCacheAction extends GviServiceAction<GeoService>
{
   public GeoServiceClearMemoryCacheAction()
   {
      super("ClearMemoryCache", "clearMemoryCache");
   }

   @Override
   public void execute(final GeoService service)
   {
      service.clearMemoryCache();
   }
}
