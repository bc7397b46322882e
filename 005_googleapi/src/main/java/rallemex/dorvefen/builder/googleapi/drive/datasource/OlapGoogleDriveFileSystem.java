package rallemex.dorvefen.builder.googleapi.drive.datasource;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import rallemex.common.utils.CdBufferedMultiLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * File system view of the CSV files of Google Drive: file names are Drive file names, and every
 * read downloads the file.
 */
public class OlapGoogleDriveFileSystem
  extends OlapAbstractFileSystem
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  static final String CSV_MIME_TYPE = "text/csv";

  /**
   * Opened by onOpen and closed by onClose. Every Drive request goes through it, so reads only
   * work between the two.
   */
  private final OlapBuilderGoogleDriveConnection<?> connection;

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapGoogleDriveFileSystem( OlapBuilderGoogleDriveConnection<?> connection )
  {
    this.connection = connection;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void onOpen( OlapRuntimeContext context ) throws OlapBuilderErrorException
  {
    connection.open( context );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void onClose()
  {
    connection.close();
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public InputStream getInputStream( OlapRuntimeContext context, String untrustedFileName, String fileEncoding )
  {
    try
    {
      // The encoding is not applied here: the stream gives the file's bytes as stored in Drive.
      // Each call makes two requests, a lookup by name and then the download.
      return download( untrustedFileName );
    }
    catch( IOException ex )
    {
      // Every IOException ends as IO_ERROR carrying the file name, including the "not found" one
      // thrown by download.
      throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), untrustedFileName );
    }
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public @NotNull BufferedReader getReader( OlapRuntimeContext context, String untrustedFileName, String fileEncoding )
  {
    try
    {
      // A charset name the JVM does not know makes InputStreamReader throw
      // UnsupportedEncodingException, an IOException. It therefore ends as IO_ERROR too.
      return new BufferedReader( new InputStreamReader( download( untrustedFileName ), fileEncoding ) );
    }
    catch( IOException ex )
    {
      throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), untrustedFileName );
    }
  }

  /**
   * Readers are created lazily, so each file is downloaded only when its supplier is called.
   */
  @Override
  public List<Supplier<BufferedReader>> getMultiFileBufferedReaders( OlapRuntimeContext context, @Nullable Predicate<String> fileFilter,
                                                                     boolean sorted, String fileEncoding )
  {
    // The listing happens now, once. A file removed from Drive after this point fails only when
    // its supplier is called.
    return getFileNames( fileFilter, sorted ).stream()
      .map( name -> (Supplier<BufferedReader>) () -> getReader( context, name, fileEncoding ) )
      .collect( Collectors.toList() );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public CdLineReader createMultiFileReader( OlapRuntimeContext context, boolean sorted, @Nullable Predicate<String> fileFilter,
                                             String fileEncoding )
  {
    // Names are listed up front. Each file is looked up and downloaded only when the reader
    // reaches it.
    return new CdBufferedMultiLineReader( getFileNames( fileFilter, sorted ), name -> getReader( context, name, fileEncoding ) );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private List<String> getFileNames( @Nullable Predicate<String> fileFilter, boolean sorted )
  {
    // A null filter keeps every CSV name. The list is the ArrayList built by listLocalFileNames,
    // so it can be sorted in place.
    final List<String> names = listLocalFileNames( name -> fileFilter == null || fileFilter.test( name ) );
    // Sorting uses String natural order, which is case-sensitive: "Z.csv" comes before "a.csv".
    if( sorted )
      Collections.sort( names );
    return names;
  }

  /**
   * Names of the CSV files not in the trash, in listing order across all pages.
   */
  @Override
  public List<String> listLocalFileNames( OlapFileNameFilter filter )
  {
    try
    {
      final List<String> names = new ArrayList<>();
      // nextPageToken must stay among the requested fields. Without it getNextPageToken() stays
      // null, and only the first page would be read.
      final Drive.Files.List request = drive().files().list()
        .setQ( "mimeType = '" + CSV_MIME_TYPE + "' and trashed = false" )
        .setFields( "nextPageToken, files(id,name)" );
      FileList files;
      do
      {
        // The same request object is run again on each pass, with the page token set by the
        // previous pass.
        files = request.execute();
        // A page may come back with no files list at all, so null is skipped rather than iterated.
        if( files.getFiles() != null )
        {
          // The filter runs on this side, one name at a time. Drive allows several files with one
          // name, so a name can appear more than once.
          files.getFiles().stream().map( File::getName ).filter( filter::accept ).forEach( names::add );
        }
        // The last page has no token, which sets null and ends the loop.
        request.setPageToken( files.getNextPageToken() );
      }
      while( files.getNextPageToken() != null );
      return names;
    }
    catch( IOException ex )
    {
      throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage() );
    }
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public boolean fileExists( OlapRuntimeContext context, String untrustedFileName )
  {
    try
    {
      // True when at least one CSV file not in the trash has exactly this name.
      return findFile( untrustedFileName ) != null;
    }
    catch( IOException ex )
    {
      throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage() );
    }
  }

  /**
   * Gives a browser link used only in error messages.
   */
  @Override
  public String getUnderlyingAbsolutePathForUserError( OlapRuntimeContext context, @Nullable String untrustedFileName )
  {
    // Only text is built and nothing is looked up. For example "sales.csv" gives "Google Drive:
    // sales.csv", and null gives "Google Drive: null".
    return "Google Drive: " + untrustedFileName;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private Drive drive()
  {
    return connection.getJsonClient();
  }

  /**
   * @return the first CSV file of that name, null when none
   */
  @Nullable
  private File findFile( String fileName ) throws IOException
  {
    // Drive query literals are quoted with single quotes, escaping backslashes and quotes.
    final String literal = fileName.replace( "\\", "\\\\" ).replace( "'", "\\'" );
    // For example O'Brien.csv is sent as name = 'O\'Brien.csv'.
    final FileList files = drive().files().list()
      .setQ( "name = '" + literal + "' and mimeType = '" + CSV_MIME_TYPE + "' and trashed = false" )
      .setFields( "files(id,name)" )
      .execute();
    // When several files share the name, the first one in the answer is used. An absent or empty
    // list gives null.
    return files.getFiles() == null || files.getFiles().isEmpty() ? null : files.getFiles().get( 0 );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  private InputStream download( String fileName ) throws IOException
  {
    final File file = findFile( fileName );
    if( file == null )
    {
      // Callers turn this into IO_ERROR, so a missing file is reported like any other read
      // failure.
      throw new IOException( "The file '" + fileName + "' is not found in Google Drive" );
    }
    // The file is fetched by the id from the lookup, not by name. The caller owns the returned
    // stream and must close it.
    return drive().files().get( file.getId() ).executeMediaAsInputStream();
  }
}
