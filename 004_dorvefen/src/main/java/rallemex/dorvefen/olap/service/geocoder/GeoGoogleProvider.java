/*
 * Geocodes through the Google geocoder client library instead of the REST base class. init reads
 * the client id, key and pause length from configuration and builds a Geocoder, which is signed
 * only when both id and key are non-empty. requestSingle sends one request and retries it once
 * after the pause when the query limit is reported. It then maps the final status to a location,
 * an empty location or an exception.
 */
package rallemex.dorvefen.olap.service.geocoder;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.google.code.geocoder.model.LatLng;

import rallemex.common.exception.CdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.security.InvalidKeyException;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Google geo service
 * Uses Geocoder google geo-coder java REST API
 */
public class GeoGoogleProvider extends GeoProvider {

  private static final String PROP_GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";
  private static final String PROP_GOOGLE_CLIENT_KEY = "GOOGLE_CLIENT_KEY";
  private static final String PROP_GOOGLE_SLEEP_SECONDS = "GOOGLE_SLEEP_SECONDS";
  private Geocoder geocoder;
  private long googleSleepMSOnLimit;

  /**
   * A key that the library rejects becomes a configuration error; the value itself is not echoed
   * in the message.
   */
  @Override
  public void init( IOlapServiceConfiguration configuration ) throws OlapConfigurationException {
    String googleClientId = configuration.getConfigurationStringProperty( PROP_GOOGLE_CLIENT_ID );
    String googleClientKey = configuration.getConfigurationStringProperty( PROP_GOOGLE_CLIENT_KEY );
    String sleep = configuration.getConfigurationStringProperty( PROP_GOOGLE_SLEEP_SECONDS );
    // The value is used unchanged as the millisecond argument to Thread.sleep. An empty value
    // gives 1000, and anything below 1, such as 0 or -5, becomes 1. A non-numeric value throws
    // NumberFormatException.
    googleSleepMSOnLimit = Math.max( 1, CdStringUtils.isEmpty( sleep ) ? 1000 : Integer.parseInt( sleep ) );
    // create
    try {
      // Both the id and the key must be present to sign requests; if either is empty, an unsigned
      // Geocoder is used.
      geocoder =
        !CdStringUtils.isEmpty( googleClientId ) && !CdStringUtils.isEmpty( googleClientKey ) ?
          new Geocoder( googleClientId, googleClientKey ) :
          new Geocoder();
    } catch ( InvalidKeyException e ) {
      throw new OlapConfigurationException( OlapConfigurationErrorCode.PROPERTY_ON_ERROR, "PROP_GOOGLE_CLIENT_KEY", "--", e.getMessage() );
    }
  }

  @Override
  public GeoLocation requestSingle( String language, String location ) throws Exception {
    GeocoderRequest request = new GeocoderRequestBuilder().setLanguage( language ).setAddress( location ).getGeocoderRequest();
    GeocodeResponse response;
    response = geocoder.geocode( request );
    // retry once after a pause when the query limit is reached
    if ( response.getStatus() == GeocoderStatus.OVER_QUERY_LIMIT && googleSleepMSOnLimit > 0 ) {
      // The sleep runs while GeoProvider.request holds its lock, so other batches on this provider
      // wait too.
      Thread.sleep( googleSleepMSOnLimit );
      response = geocoder.geocode( request );
    }
    // With status OK, getLatLng returns null if the result list is empty.
    if ( response.getStatus() == GeocoderStatus.OK ) {
      return getLatLng( response );
    } else if ( response.getStatus() != GeocoderStatus.ZERO_RESULTS && !response.getResults().isEmpty() ) {
      // Thrown only when the status is neither OK nor ZERO_RESULTS and results were still
      // returned. Failing statuses with an empty result list fall through to the empty location.
      throw new CdException( " GeoService Error : " + response.getStatus().toString() );
    } else {
      // Covers ZERO_RESULTS and any non-OK status with no results, including a query limit that
      // persists after the retry.
      return new GeoLocation();
    }
  }

  /**
   * Returns null for an empty result list. Otherwise it uses the first result that is not a
   * partial match, and returns an empty GeoLocation when every result is partial.
   */
  @Nullable
  private GeoLocation getLatLng( GeocodeResponse response ) {
    List<GeocoderResult> results = response.getResults();
    if ( results.isEmpty() ) {
      return null;
    }
    // filter
    Optional<GeocoderResult> latLong = results.stream()
      .filter( geo -> !geo.isPartialMatch() )
      .findFirst();
    if ( latLong.isPresent() ) {
      LatLng loc = latLong.get().getGeometry().getLocation();
      String formattedAddress = latLong.get().getFormattedAddress();
      return new GeoLocation( formattedAddress, loc.getLat(), loc.getLng() );
    } else {
      return new GeoLocation();
    }
  }
}
