/*
 * Geocodes through a Photon API endpoint whose URL comes from configuration. It asks for one hit
 * in the given language and reads the first GeoJSON feature's coordinates and name. On error
 * statuses it reports the JSON "message" field when the body has one.
 */
package rallemex.dorvefen.olap.service.geocoder;

import com.google.gson.Gson;
import com.google.visualization.datasource.datatable.value.NullValueException;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * Uses the Photon REST search API
 * built on the OpenStreetMap open-geo database project
 */
public class GeoPhotonProvider extends GeoBaseRESTProvider {

  private String url;

  @Override
  public void doInit( IOlapServiceConfiguration configuration ) throws OlapConfigurationException {
    url = configuration.getConfigurationStringProperty( "URL", "http://photon.komoot.io/api" );
    checkUrl( url );
  }

  @Override
  protected GeoLocation parseJsonResponse( String httpResponse ) {
    Gson gson = new Gson();
    Object object = gson.fromJson( httpResponse, Object.class );
    // GeoJSON orders coordinates as longitude then latitude, so index 0 is longitude. Gson maps
    // JSON numbers to Double when parsing into Object.
    double lng = get( object, "features.0.geometry.coordinates.0", Double.class );
    double lat = get( object, "features.0.geometry.coordinates.1", Double.class );
    // A feature without a name throws NullValueException, so the whole result becomes empty even
    // when coordinates exist.
    String foundName = get( object, "features.0.properties.name", String.class );
    return new GeoLocation( foundName, lat, lng );
  }

  /**
   * A body like {"message":"..."} yields the message text, and a missing key falls back to the raw
   * body. A body that is not valid JSON throws Gson's JsonSyntaxException instead.
   */
  @Override
  protected String toErrorMessageForUser( String bodyOnError ) {
    try {
      Gson gson = new Gson();
      Object object = gson.fromJson( bodyOnError, Object.class );
      return get( object, "message", String.class );
    } catch ( NullValueException ex ) {
      return bodyOnError;
    }
  }

  @Override
  protected URI buildURI( String language, String location ) throws URISyntaxException {
    return new URIBuilder( url )
      .setParameter( "q", location )
      .setParameter( "lang", language )
      .setParameter( "limit", "1" )
      .build();
  }

}
