package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Base of the data sources reading files from Google Drive; the token sub-scope names the Drive
 * authorization kept in the token store.
 */
public abstract class OlapBuilderGoogleDriveDataSource<CONNECTION extends IOlapBuilderConnection>
  extends OlapBuilderGoogleApiDataSource<CONNECTION>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final CdProperty TOKEN_SUBSCOPE = new CdReadWriteProperty( OlapBuilderGoogleDriveDataSource.class, "tokenSubscope", false );

  /**
   * Optional in the XML: absent means null, as for a data source without a web token.
   */
  @XmlAttribute( required = false )
  private String tokenSubscope;

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected OlapBuilderGoogleDriveDataSource()
  {}

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected OlapBuilderGoogleDriveDataSource( String serviceAccountId, String serviceAccountPrivateKey )
  {
    // The service account id and private key are held by the Google API base.
    super( serviceAccountId, serviceAccountPrivateKey );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public String getTokenSubscope()
  {
    return tokenSubscope;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public void setTokenSubscope( String tokenSubscope )
  {
    this.tokenSubscope = tokenSubscope;
  }
}
