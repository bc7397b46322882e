/*
 * Connection for the Google Drive CSV data source; it adds no state of its own, and its close hook
 * only delegates to the Drive connection base.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

public class OlapBuilderGoogleCsvConnection
  extends OlapBuilderGoogleDriveConnection<OlapBuilderGoogleCsvDataSource>
{
  // ----------------------------------------------------------------------------------------------
  public OlapBuilderGoogleCsvConnection( OlapBuilderGoogleCsvDataSource ds )
  {
    super( ds );
  }

  // ----------------------------------------------------------------------------------------------
  @Override
  protected void onClose()
  {
    super.onClose();
  }
}
