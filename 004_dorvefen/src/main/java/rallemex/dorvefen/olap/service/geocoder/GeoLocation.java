/*
 * Immutable geocoding result holding the matched address and its latitude and longitude; an
 * instance with null coordinates means nothing was found.
 */
package rallemex.dorvefen.olap.service.geocoder;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

public class GeoLocation {

  @Nullable
  public final BigDecimal lat;
  @Nullable
  public final BigDecimal lng;
  @Nullable
  public final String fAddress;

  public GeoLocation() {
    this.fAddress = null;
    this.lat = null;
    this.lng = null;
  }

  public GeoLocation( @Nullable String formattedAddress, BigDecimal lat, BigDecimal lng ) {
    this.fAddress = formattedAddress;
    this.lat = lat;
    this.lng = lng;
  }

  public GeoLocation( @Nullable String formattedAddress, double lat, double lng ) {
    this.fAddress = formattedAddress;
    // BigDecimal.valueOf goes through Double.toString, so 48.85 is kept as 48.85 rather than its
    // exact binary expansion.
    this.lat = BigDecimal.valueOf( lat );
    this.lng = BigDecimal.valueOf( lng );
  }

  /**
   * Either coordinate missing counts as empty, whatever the address holds.
   */
  public boolean isEmpty() {
    return lat == null || lng == null;
  }

  /**
   * Equality and the hash use only the coordinates; fAddress is ignored. BigDecimal.equals also
   * compares scale, so 1.0 and 1.00 are unequal.
   */
  @Override
  public boolean equals( Object o ) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;

    GeoLocation that = (GeoLocation) o;

    if ( lat != null ? !lat.equals( that.lat ) : that.lat != null ) return false;
    return lng != null ? lng.equals( that.lng ) : that.lng == null;

  }

  @Override
  public int hashCode() {
    int result = lat != null ? lat.hashCode() : 0;
    result = 31 * result + ( lng != null ? lng.hashCode() : 0 );
    return result;
  }

  @Override
  public String toString() {
    return "GeoLocation{" +
      "lat=" + lat +
      ", lng=" + lng +
      ", fAddress='" + fAddress + '\'' +
      '}';
  }
}
