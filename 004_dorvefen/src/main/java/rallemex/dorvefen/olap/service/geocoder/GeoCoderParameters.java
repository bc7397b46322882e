/*
 * Holds an optional language and the location strings to geocode with it.
 */
package rallemex.dorvefen.olap.service.geocoder;

import org.jetbrains.annotations.Nullable;

public class GeoCoderParameters {

  @Nullable
  String language;
  String[] locations;

  public GeoCoderParameters( String language, String...locations ) {
    this.language = language;
    this.locations = locations;
  }
}
