/*
 * Holds the BigQuery token subscope setting for the builder UI and exposes it through a read-write
 * property bound to the tokenSubscope field.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

public class OlapBuilderGoogleBigQueryUxModel  implements OlapBuilderUxModel {
  public static final CdProperty TOKEN_SUBSCOPE = new CdReadWriteProperty(OlapBuilderGoogleBigQueryUxModel.class, "tokenSubscope"); //NON-NLS

  private String tokenSubscope;

  public String getTokenSubscope() {
    return tokenSubscope;
  }

}
