/*
 * Sends one geocoding query per call to a REST service over HTTP GET and turns the JSON body into
 * a GeoLocation. init creates a connection manager and then passes the configuration to the
 * subclass through doInit. requestSingle asks the subclass for the URI, runs the request through a
 * client built on that manager, and hands the body to parseJsonResponse. A status outside 200-299
 * becomes a ClientProtocolException, and a NullValueException raised while parsing becomes an
 * empty GeoLocation. The get helper walks the parsed JSON tree by a dotted path for subclasses.
 */
package rallemex.dorvefen.olap.service.geocoder;

import com.google.visualization.datasource.datatable.value.NullValueException;

import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Base geo provider for REST geocoding services returning JSON
 */
public abstract class GeoBaseRESTProvider extends GeoProvider {

  /**
   * Created by init and reused by every requestSingle call; a BasicHttpClientConnectionManager
   * holds a single connection, and requestSingle is synchronized.
   */
  private BasicHttpClientConnectionManager httpConnMgr;

  @Override
  public final void init( IOlapServiceConfiguration configuration ) throws OlapConfigurationException {
    httpConnMgr = new BasicHttpClientConnectionManager();
    doInit( configuration );
  }

  protected abstract void doInit( IOlapServiceConfiguration configuration ) throws OlapConfigurationException;

  @Override
  public synchronized GeoLocation requestSingle( String language, String location ) throws Exception {
    URI uri = buildURI( language, location );
    // Because the manager is marked shared, closing this client in the finally block leaves the
    // manager open for the next call.
    CloseableHttpClient httpclient = HttpClients.custom()
      .setConnectionManager( httpConnMgr )
      .setConnectionManagerShared( true )
      .build();
    CloseableHttpResponse httpResponse = null;
    GeoLocation geoLocation;
    try {
      httpResponse = httpclient.execute( new HttpGet( uri ) );
      int status = httpResponse.getStatusLine().getStatusCode();
      HttpEntity entity = httpResponse.getEntity();
      // The body is read in full before the status check so that error text is available to
      // throwError; consumeQuietly then releases the entity.
      String content = entity != null ? EntityUtils.toString( entity ) : null;
      EntityUtils.consumeQuietly( entity );
      // Statuses such as 404 or 503 go to throwError, which always throws, so this return never
      // yields a value.
      if ( status < 200 || status >= 300 ) {
        return throwError( content, status );
      }
      try {
        geoLocation = parseJsonResponse( content );
      } catch ( NullValueException ex ) {
        // A required JSON field that is absent or an empty list counts as "not found" and gives an
        // all-null GeoLocation rather than an error.
        return new GeoLocation();
      }
    } finally {
      IOUtils.closeQuietly( httpResponse );
      IOUtils.closeQuietly( httpclient );
    }
    return geoLocation;
  }

  /**
   * Builds the message from the body and the status, for example body "bad query" with status 400
   * gives "bad query ( StatusCode=400 )". A null body gives only " ( StatusCode=400 )".
   */
  private GeoLocation throwError( @Nullable String content, int status ) throws IOException {
    String errorMessage = content == null ? "" : toErrorMessageForUser( content );
    throw new ClientProtocolException( errorMessage + " ( StatusCode=" + status + " )" );
  }

  /**
   * The default passes the raw error body through; subclasses may override it to pull out a
   * readable message.
   */
  protected String toErrorMessageForUser( String bodyOnError ) {
    return bodyOnError;
  }

  protected abstract GeoLocation parseJsonResponse( String httpResponse ) throws NullValueException;

  protected abstract URI buildURI( String language, String location ) throws URISyntaxException;

  /**
   * Splits the path on dots and steps through nested Maps and Lists, using a segment as an index
   * when the current node is a List and as a key otherwise. For example, "0.lat" takes element 0
   * and then its "lat" entry. An empty list or a missing key throws NullValueException, and a
   * non-numeric index throws NumberFormatException. A final value that is not of expectedClass
   * throws ClassCastException.
   */
  @SuppressWarnings( { "unchecked" } )
  protected <T> T get( Object map, String path, Class<T> expectedClass ) throws NullValueException {
    String[] paths = path.split( "\\." );
    Object localObject = map;
    for ( int i = 0; i < paths.length; i++ ) {
      String localPath = paths[i];
      if ( localObject instanceof List ) {
        List list = (List) localObject;
        if ( list.isEmpty() ) {
          throw new NullValueException( "" );
        }
        int pos = Integer.parseInt( localPath );
        localObject = list.get( pos );
      } else {
        localObject = ( (Map) localObject ).get( localPath );
      }
      if ( localObject == null ) {
        throw new NullValueException( "" );
      }
    }
    if ( localObject == null ) {
      throw new NullValueException( "" );
    }
    if ( expectedClass.isAssignableFrom( localObject.getClass() ) ) {
      return (T) localObject;
    } else {
      throw new ClassCastException( "Expected class " + expectedClass.getName() + " got " + localObject.getClass().getName() );
    }
  }

  /**
   * Only checks that the URL parses; a syntax error is reported as a configuration error on the
   * "URL" property.
   */
  void checkUrl( String url ) throws OlapConfigurationException {
    try {
      new URIBuilder( url );
    } catch ( URISyntaxException ex ) {
      throw new OlapConfigurationException( OlapConfigurationErrorCode.PROPERTY_ON_ERROR, "URL", url, ex.getMessage() );
    }
  }

}
