/*
 * Action named "DeleteCacheFiles" that tells the geocoding service to close its writers and delete
 * its geoCache- files.
 */
package rallemex.dorvefen.olap.service.geocoder;

import rallemex.dorvefen.olap.service.GviServiceAction;

public class GeoServiceDeleteCacheFilesAction extends GviServiceAction<GeoService>
{
   public GeoServiceDeleteCacheFilesAction()
   {
      super("DeleteCacheFiles", "deleteCacheFiles");
   }

   @Override
   public void execute(final GeoService service)
   {
      service.deleteCacheFiles();
   }
}
