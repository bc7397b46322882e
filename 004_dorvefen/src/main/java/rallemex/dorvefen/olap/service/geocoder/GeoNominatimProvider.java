/*
 * Geocodes through a Nominatim search endpoint. doInit takes the URL and the name of the query
 * parameter from configuration, with defaults. Requests ask for JSON, at most one hit and no
 * address details. The first array element supplies lat, lon and display_name.
 */
package rallemex.dorvefen.olap.service.geocoder;

import com.google.gson.Gson;
import com.google.visualization.datasource.datatable.value.NullValueException;

import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

/**
 * Uses the Nominatim REST search API
 * of the OpenStreetMap open-geo database project
 */
public class GeoNominatimProvider extends GeoBaseRESTProvider {

  private String url;
  private String requestType;

  @Override
  public void doInit( IOlapServiceConfiguration configuration ) throws OlapConfigurationException {
    // The default is used when the "URL" property is not set; it is checked for syntax before use.
    url = configuration.getConfigurationStringProperty( "URL", "http://nominatim.openstreetmap.org/search" );
    checkUrl( url );
    // name of the query parameter carrying the location
    requestType = configuration.getConfigurationStringProperty( "REQUEST_TYPE", "q" );
  }

  @Override
  protected GeoLocation parseJsonResponse( String httpResponse ) throws NullValueException {
    Gson gson = new Gson();
    Object object = gson.fromJson( httpResponse, Object.class );
    // Nominatim sends coordinates as JSON strings, so they are read as String and parsed by
    // BigDecimal. An empty array gives NullValueException and so an empty location, and a
    // non-numeric string throws NumberFormatException.
    BigDecimal lat = new BigDecimal( get( object, "0.lat", String.class ) );
    BigDecimal lng = new BigDecimal( get( object, "0.lon", String.class ) );
    String foundName = get( object, "0.display_name", String.class );
    return new GeoLocation( foundName, lat, lng );
  }

  @Override
  protected URI buildURI( String language, String location ) throws URISyntaxException {
    // The location goes under the configured parameter name, "q" by default.
    URI uri = new URIBuilder( url )
      .setParameter( "format", "json" )
      .setParameter( requestType, location )
      .setParameter( "lang", language )
      .setParameter( "limit", "1" )
      .setParameter( "addressdetails", "0" )
      .build();
    return uri;
  }
}
