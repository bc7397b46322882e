/*
 * Base for geocoding providers. Subclasses set up in init and answer single queries in
 * requestSingle. request geocodes a batch under a per-instance lock, in order, returning one
 * result per address at the same index.
 */
package rallemex.dorvefen.olap.service.geocoder;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Geolocation provider
 */
abstract class GeoProvider {

  private final Object LOCK = new Object();

  public abstract void init( IOlapServiceConfiguration configuration ) throws OlapConfigurationException;

  public List<GeoLocation> request( String language, List<String> address ) throws Exception {
    synchronized ( LOCK ) {
      List<GeoLocation> geoLocations = new ArrayList<>();
      for ( String location : address ) {
        // Any exception from a single query aborts the whole batch, and the results gathered so
        // far are not returned.
        GeoLocation geoLocation = requestSingle( language, location );
        geoLocations.add( geoLocation );
      }
      return geoLocations;
    }
  }

  protected abstract GeoLocation requestSingle( String language, String location ) throws Exception;

}
