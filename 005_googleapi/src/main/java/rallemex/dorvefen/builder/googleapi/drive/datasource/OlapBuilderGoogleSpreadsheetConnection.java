package rallemex.dorvefen.builder.googleapi.drive.datasource;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.excel.datasource.OlapBuilderExcelConnection;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Connection to one spreadsheet of Google Drive: the file is downloaded as an Excel workbook
 * (Google sheets are exported) and its sheets are the tables.
 */
public class OlapBuilderGoogleSpreadsheetConnection
  extends OlapBuilderGoogleDriveConnection<OlapBuilderGoogleSpreadsheetDataSource>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  static final String GOOGLE_SHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
  /**
   * Format the Google sheets are exported to.
   */
  static final String XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

  /**
   * When cached, the downloaded workbook survives close so the data source can reuse this
   * connection without downloading the file again.
   */
  private final boolean cached;
  @Nullable
  private Workbook workbook;
  @Nullable
  private OlapBuilderExcelConnection excelConn;

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetConnection( OlapBuilderGoogleSpreadsheetDataSource ds, boolean cached )
  {
    super( ds );
    this.cached = cached;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void onOpen( OlapRuntimeContext context ) throws OlapBuilderErrorException
  {
    super.onOpen( context );
    // A cached connection opened again keeps its workbook and downloads nothing.
    if( workbook == null )
    {
      try
      {
        // The file is looked up by id when one is given, else by name.
        final File file = resolveFile( jsonClient, dataSource.getFileId(), dataSource.getFileName() );
        workbook = download( jsonClient, file );
        excelConn = new OlapBuilderExcelConnection( dataSource, workbook );
      }
      catch( IOException ex )
      {
        // Drive failures and unreadable workbooks both end as an IO_ERROR.
        throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage() );
      }
    }
    // The Excel connection is opened on every open, also when the workbook is reused.
    excelConn.open( context );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  protected void onClose()
  {
    // The Excel connection is closed every time; a cached connection keeps the workbook and this
    // Excel connection for the next open.
    if( excelConn != null )
      excelConn.close();
    if( !cached )
    {
      closeWorkbook();
    }
    super.onClose();
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private void closeWorkbook()
  {
    if( workbook != null )
    {
      try
      {
        workbook.close();
      }
      catch( IOException ex )
      {
        LOGGER.warn( "[google-drive] could not close the workbook of [" + dataSource.getFileName() + "]", ex );
      }
    }
    // Cleared even when close failed, so the next open downloads the file again.
    workbook = null;
    excelConn = null;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderExcelConnection getExcelConn()
  {
    assertIsOpen();
    return excelConn;
  }

  /**
   * @return the sheet of that name, null when the workbook has none
   */
  @Nullable
  Sheet getSheet( String sheetName )
  {
    assertIsOpen();
    // While open the workbook is set: onOpen downloaded it or kept it.
    return workbook.getSheet( sheetName );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public List<String> getSheetNames( Predicate<String> filter )
  {
    assertIsOpen();
    final List<String> names = new ArrayList<>();
    // Names come in the sheet order of the workbook.
    for( Sheet sheet : workbook )
    {
      if( filter.test( sheet.getSheetName() ) )
        names.add( sheet.getSheetName() );
    }
    return names;
  }

  /**
   * Looks the spreadsheet up with the given credential: by id when one is given, else by name.
   *
   * @return the Drive file found
   * @throws IOException when Drive fails or no file matches
   */
  public File checkFile( Credential cred, @Nullable String fileId, @Nullable String fileName ) throws IOException
  {
    // The client uses the given credential, not this connection, so the file can be checked before
    // the connection is opened.
    return resolveFile( buildDrive( cred, HTTP_TRANSPORT, JSON_FACTORY ), fileId, fileName );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private static File resolveFile( Drive drive, @Nullable String fileId, @Nullable String fileName ) throws IOException
  {
    // The id wins over the name when both are given.
    if( CdStringUtils.isNotEmpty( fileId ) )
    {
      // Only the fields download needs, the id and the MIME type, plus the name.
      return drive.files().get( fileId ).setFields( "id,name,mimeType" ).execute();
    }
    if( CdStringUtils.isEmpty( fileName ) )
    {
      throw new IOException( "Neither a file name nor a file id is given for the spreadsheet" );
    }
    // Drive query literals are quoted with single quotes, escaping backslashes and quotes.
    final String literal = fileName.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    // For example the name a'b is queried as name = 'a\'b'.
    final FileList files = drive.files().list()
      .setQ( "name = '" + literal + "' and trashed = false" )
      .setFields( "files(id,name,mimeType)" )
      .execute();
    // No list and an empty list both mean no file.
    if( files.getFiles() == null || files.getFiles().isEmpty() )
    {
      throw new IOException( "The spreadsheet '" + fileName + "' is not found in Google Drive" );
    }
    // With several files of that name, the first one returned is used.
    return files.getFiles().get( 0 );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private static Workbook download( Drive drive, File file ) throws IOException
  {
    // Google sheets have no binary content of their own: they are exported as an Excel workbook.
    try( InputStream content = GOOGLE_SHEET_MIME_TYPE.equals( file.getMimeType() )
      ? drive.files().export( file.getId(), XLSX_MIME_TYPE ).executeMediaAsInputStream()
      : drive.files().get( file.getId() ).executeMediaAsInputStream() )
    {
      // Files that are not Google sheets are downloaded as they are, so they must be a format
      // WorkbookFactory reads; the stream is closed once parsed.
      return WorkbookFactory.create( content );
    }
  }
}
