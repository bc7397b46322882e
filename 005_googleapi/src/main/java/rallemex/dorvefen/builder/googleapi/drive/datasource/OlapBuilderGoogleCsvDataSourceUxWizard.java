/*
 * Setup wizard for the Google Drive CSV data source, built on the shared Google wizard steps. It
 * supplies a Drive step model holding the token subscope and validates credentials through the
 * Drive connection's static check. For the web-token path it turns that model's subscope into a
 * fresh CSV data source.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

import com.google.api.client.auth.oauth2.Credential;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleDataSourceUxWizard;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderWizardWebTokenUxModel;

import org.jetbrains.annotations.NotNull;

class OlapBuilderGoogleCsvDataSourceUxWizard
  extends OlapBuilderGoogleDataSourceUxWizard<OlapBuilderGoogleCsvDataSource, OlapBuilderGoogleDriveUxModel, OlapBuilderWizardWebTokenUxModel>
{
  // -----------------------------------------------------------------------------------------------
  OlapBuilderGoogleCsvDataSourceUxWizard( OlapBuilderGoogleCsvDataSource ds, String dataSourceTypeId )
  {
    super( dataSourceTypeId, createUxCreateWizardSteps(), ds );
  }

  @Override
  @NotNull
  public OlapBuilderGoogleDriveUxModel createWebTokenModel()
  {
    return new OlapBuilderGoogleDriveUxModel();
  }

  @Override
  protected String getCredentialSubScope( OlapBuilderGoogleDriveUxModel info )
  {
    return info.getTokenSubscope();
  }

  @Override
  protected void checkCredentialAndThrow( Credential cred, String subScope )
  {
    // The subScope argument is not used; only the credential itself is checked.
    OlapBuilderGoogleDriveConnection.checkCredentialAndThrow( cred );
  }

  @Override
  public OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken()
  {
    OlapBuilderGoogleDriveUxModel websiteModel = getStepModelFor( OlapBuilderGoogleDriveUxModel.class );
    OlapBuilderGoogleCsvDataSource dataSource = new OlapBuilderGoogleCsvDataSource();
    // When no Drive step model is found, the data source is returned without a subscope.
    if( websiteModel != null )
      dataSource.setTokenSubscope( websiteModel.getTokenSubscope() );
    return dataSource;
  }
}
