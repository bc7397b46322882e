/*
 * Step model holding the token subscope for Google Drive access; the CSV and spreadsheet wizards
 * read it to pick the credential and to seed new data sources.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderUxModel;

public class OlapBuilderGoogleDriveUxModel
  implements OlapBuilderUxModel
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final CdProperty TOKEN_SUBSCOPE = new CdReadWriteProperty( OlapBuilderGoogleDriveUxModel.class, "tokenSubscope" );

  private String tokenSubscope;

  public String getTokenSubscope()
  {
    return tokenSubscope;
  }
}
