package rallemex.dorvefen.builder.googleapi.drive.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.Drive;

import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiConnection;

import java.io.IOException;

/**
 * Connection holding a read-only Google Drive client.
 */
public abstract class OlapBuilderGoogleDriveConnection<DATASOURCE extends OlapBuilderGoogleDriveDataSource>
  extends OlapBuilderGoogleApiConnection<Drive, DATASOURCE>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final String DRIVE_READONLY = "https://www.googleapis.com/auth/drive.readonly";

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected OlapBuilderGoogleDriveConnection( DATASOURCE dataSource )
  {
    super( dataSource );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected Drive buildClient( HttpRequestInitializer initializer, HttpTransport httpTransport, JsonFactory jsonFactory )
  {
    // The client is built by the static method so the credential check can build one without a
    // connection.
    return buildDrive( initializer, httpTransport, jsonFactory );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  static Drive buildDrive( HttpRequestInitializer initializer, HttpTransport httpTransport, JsonFactory jsonFactory )
  {
    final Drive.Builder builder = new Drive.Builder( httpTransport, jsonFactory, initializer ).setApplicationName( APPLICATION_NAME );
    // The root URL is set only when one is configured; otherwise the library default is kept.
    if( getRootUrl() != null )
      builder.setRootUrl( getRootUrl() );
    return builder.build();
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String getAccountScope()
  {
    return DRIVE_READONLY;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String getSubSccope()
  {
    // The sub-scope is the data source's one, null when it has none.
    return dataSource.getTokenSubscope();
  }

  /**
   * Throws when the credential cannot list Drive files, the probe that it grants Drive access.
   */
  static void checkCredentialAndThrow( Credential cred )
  {
    try
    {
      // A page of one file is enough to prove access.
      buildDrive( cred, HTTP_TRANSPORT, JSON_FACTORY ).files().list().setPageSize( 1 ).execute();
    }
    catch( IOException ex )
    {
      // The message of the IOException is carried in the text of the unchecked exception.
      throw new RuntimeException( "No Authorization to access Google Drive : " + ex.getMessage() );
    }
  }
}
