package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Data source reading the CSV files of Google Drive, persisted as the "goCsvDS" XML element; the
 * Drive connection is wrapped as a file system so the regular CSV tables read the files.
 */
@XmlRootElement( name = "goCsvDS" )
public class OlapBuilderGoogleCsvDataSource
  extends OlapBuilderGoogleDriveDataSource<OlapBuilderDirectoryConnection>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  static final List<Class<? extends IOlapBuilderTabularDataDef>> TABLE_TYPES = Arrays.asList( OlapBuilderMultiFilesCSVDataTable.class );

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderGoogleCsvDataSource()
  {}

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderGoogleCsvDataSource( String serviceAccountId, String serviceAccountPrivateKey )
  {
    super( serviceAccountId, serviceAccountPrivateKey );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected String getReportDataSourceType()
  {
    // Report type and caption are fixed for every Drive CSV data source.
    return "googleCsv";
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected String getReportDataSourceTypeCaption()
  {
    return "Google Drive CSV";
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean isDiscoverTablesSupported()
  {
    return true;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public @Nullable List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
  {
    // Only multi-file CSV tables can be created; the list is shared by all instances and has a
    // fixed size.
    return TABLE_TYPES;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public OlapBuilderDirectoryConnection<OlapBuilderGoogleCsvDataSource> createConnection( OlapRuntimeContext context, boolean forceRefresh )
  {
    // Every call builds a new Drive connection and file system; the context and forceRefresh are
    // not used.
    return new OlapBuilderDirectoryConnection<>( this, new OlapGoogleDriveFileSystem( new OlapBuilderGoogleCsvConnection( this ) ) );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public OlapBuilderCSVDataTable createEmptyDiscoverTable( String tableName )
  {
    // A discovered table reads one CSV file, unlike the created tables.
    return new OlapBuilderCSVDataTable( tableName );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyCreateTable( @Nullable Class<IOlapBuilderTabularDataDef> tableType )
  {
    // The table type is ignored: a multi-file CSV table is always created; the raw cast bridges
    // the generic types.
    return (OlapBuilderBaseDataTable) new OlapBuilderMultiFilesCSVDataTable();
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public List<String> discoverAllTablesNames( OlapBuilderDirectoryConnection connection, boolean filterSystemSchemas, @Nullable String filter )
  {
    // The table names are the file names of the directory that pass the filter;
    // filterSystemSchemas is not used.
    return connection.listLocalFileNames( name -> acceptTableNameForDiscoverTableNames( filter, name ) );
  }

  /**
   * The connection is a directory connection, so the scope is not asked to it.
   */
  @Override
  protected String getAccountScope( OlapRuntimeContext context )
  {
    // The same read-only scope as the Drive connections.
    return OlapBuilderGoogleDriveConnection.DRIVE_READONLY;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected UxBuilderDataSourceType createUxType()
  {
    // The supplier builds a new wizard each time it is called.
    return new UxBuilderDataSourceType( getTypeId(), getUxTypeImage(), () -> new OlapBuilderGoogleCsvDataSourceUxWizard( this, getTypeId() ) );
  }
}
