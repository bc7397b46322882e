/*
 * Setup wizard for a Google Drive spreadsheet data source. Besides the shared Google credential
 * steps, it adds one properties step backed by a spreadsheet model. When that step runs,
 * onExtraStep gets a credential for the chosen subscope, resolves the file through a connection
 * and stores the returned id in the model. getDataSourceFromUI then copies the name and id from
 * that model onto the data source the base builds, and separate builders cover the web-token and
 * service-account paths.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.model.File;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.googleapi.authorization.GoogleAuthorizationService;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleDataSourceUxWizard;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleIOException;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderWizardWebTokenUxModel;
import rallemex.dorvefen.builder.googleapi.errors.OlapGoogleApiError;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class OlapBuilderGoogleSpreadsheetDataSourceUxWizard
  extends OlapBuilderGoogleDataSourceUxWizard<OlapBuilderGoogleSpreadsheetDataSource, OlapBuilderGoogleDriveUxModel, OlapBuilderWizardWebTokenUxModel>
{
  // -----------------------------------------------------------------------------------------------
  OlapBuilderGoogleSpreadsheetDataSourceUxWizard( OlapBuilderGoogleSpreadsheetDataSource ds, String dataSourceTypeId )
  {
    super( dataSourceTypeId, createUxCreateWizardSteps(), ds );
  }

  @Override
  @NotNull
  protected OlapBuilderGoogleDriveUxModel createWebTokenModel()
  {
    return new OlapBuilderGoogleDriveUxModel();
  }

  @Override
  @NotNull
  protected Object createScopeModelForService()
  {
    return new OlapBuilderGoogleSpreadsheetUxModel();
  }

  @Override
  protected String getCredentialSubScope( OlapBuilderGoogleDriveUxModel info )
  {
    return info.getTokenSubscope();
  }

  @Override
  protected void checkCredentialAndThrow( Credential cred, String subScope )
  {
    OlapBuilderGoogleDriveConnection.checkCredentialAndThrow( cred );
  }

  @Override
  public OlapBuilderGoogleApiDataSource getDataSourceFromUIForWebtoken()
  {
    OlapBuilderGoogleDriveUxModel websiteModel = getStepModelFor( OlapBuilderGoogleDriveUxModel.class );
    OlapBuilderGoogleSpreadsheetDataSource dataSource = new OlapBuilderGoogleSpreadsheetDataSource();
    // The Drive step model must be present here, since its subscope is read without a check and
    // copied onto the new data source.
    dataSource.setTokenSubscope( websiteModel.getTokenSubscope() );
    return dataSource;
  }

  @Override
  protected OlapBuilderGoogleApiDataSource getDataSourceFromUIForServiceAccount()
  {
    OlapBuilderGoogleSpreadsheetUxModel serviceAccountModel = getStepModelFor( OlapBuilderGoogleSpreadsheetUxModel.class );
    OlapBuilderGoogleSpreadsheetDataSource dataSource = new OlapBuilderGoogleSpreadsheetDataSource();
    dataSource.setFileName( serviceAccountModel.getFileName() );
    dataSource.setFileId( serviceAccountModel.getFileId() );
    return dataSource;
  }

  @Override
  protected boolean hasExtraStep()
  {
    return true;
  }

  @Override
  protected List<UxBuilderWizardStep> extraSteps()
  {
    List<UxBuilderWizardStep> newSteps = new ArrayList<>();
    // The extra properties step gets its own spreadsheet model instance, which is later looked up
    // by class through getStepModelFor.
    newSteps.add( UxBuilderCreateDataSourceWizardSteps.props( true, new OlapBuilderGoogleSpreadsheetUxModel() ) );
    return newSteps;
  }

  @Override
  protected UxBuilderWizardValidation onExtraStep( OlapRuntimeContext context, int activeStep, List<UxBuilderWizardStep> allSteps )
  {
    OlapBuilderGoogleDriveUxModel websiteModel = getStepModelFor( OlapBuilderGoogleDriveUxModel.class );
    OlapBuilderGoogleSpreadsheetUxModel spreadsheetsModel = getStepModelFor( OlapBuilderGoogleSpreadsheetUxModel.class );

    try
    {
      GoogleAuthorizationService srv = ds.getService( context );
      Credential cred = srv.getCredential( websiteModel.getTokenSubscope() );
      // Passing false makes this a non-caching connection used only for this check, separate from
      // any connection the data source caches.
      OlapBuilderGoogleSpreadsheetConnection conn = new OlapBuilderGoogleSpreadsheetConnection( ds, false );

      // resolve the file and keep its actual id
      File file = conn.checkFile( cred, spreadsheetsModel.getFileId(), spreadsheetsModel.getFileName() );
      // Because the id returned by Drive is stored, getDataSourceFromUI later copies this id
      // rather than the one that was entered.
      spreadsheetsModel.setFileId( file.getId() );
    }
    catch( OlapBuilderGoogleIOException | IOException ex )
    {
      // Google and plain I/O failures both surface as one builder error carrying the exception
      // message, and the validation below is then not returned.
      throw new OlapBuilderErrorException( OlapGoogleApiError.GOOGLE_OAUTH_IO_ERROR, new Serializable[]{ ex.getMessage() } );
    }
    // On success the validation is built for the active step index.
    return new UxBuilderWizardValidation( activeStep );
  }

  @Override
  public IOlapBuilderDataSource getDataSourceFromUI()
  {
    // The local ds shadows the wizard's ds field; the cast expects the base builder to return a
    // spreadsheet data source.
    OlapBuilderGoogleSpreadsheetDataSource ds = (OlapBuilderGoogleSpreadsheetDataSource)super.getDataSourceFromUI();
    OlapBuilderGoogleSpreadsheetUxModel serviceAccountModel = getStepModelFor( OlapBuilderGoogleSpreadsheetUxModel.class );

    ds.setFileName( serviceAccountModel.getFileName() );
    ds.setFileId( serviceAccountModel.getFileId() );
    return ds;
  }
}
