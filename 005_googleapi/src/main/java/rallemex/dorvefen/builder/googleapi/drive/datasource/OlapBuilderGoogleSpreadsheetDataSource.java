/*
 * Persisted definition of a Google Drive spreadsheet data source. The JAXB attributes carry the
 * file name and id, the cache lifetime, the formula mode and the timeout, while a transient cached
 * connection lets repeated calls share one connection. createConnection uses cacheFileSec to
 * choose between reusing that connection and making a new one. discoverAllTablesNames lists sheet
 * names through a connection, filtered by the requested prefix, and createEmptyDiscoverTable
 * creates the table type that reads those sheets. The setup wizard is built lazily from
 * createUxType and is bound to this instance.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement( name = "goSpreadsheetDS" )
public class OlapBuilderGoogleSpreadsheetDataSource
  extends OlapBuilderGoogleDriveDataSource<OlapBuilderGoogleSpreadsheetConnection>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final CdProperty FILE_NAME = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataSource.class, "fileName" );
  public static final CdProperty FILE_ID = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataSource.class, "fileId", false );
  public static final CdProperty TIME_OUT = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataSource.class, "googleTimeOut", false );
  public static final CdProperty CACHE_FILE_SEC = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataSource.class, "cacheFileSec" );
  public static final CdProperty WITHOUT_FORMULAS = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataSource.class, "excelWithoutFormulas" );

  // -----------------------------------------------------------------------------------------------------------------------------------
  @XmlAttribute( required = true )
  public String fileName;
  @XmlAttribute( required = true )
  public String fileId;
  /**
   * Seconds a created connection may be reused by createConnection; zero or less turns caching
   * off, and each new connection is told whether caching is on.
   */
  @XmlAttribute( required = false )
  public int cacheFileSec;
  @XmlAttribute( required = false )
  private boolean excelWithoutFormulas;

//  -----------------------------------------------------------------------------------------------------------------------------------
  @XmlTransient
  private OlapBuilderGoogleSpreadsheetConnection cachedConnection;
  /**
   * Creation time of cachedConnection in epoch milliseconds. Neither field is serialized, so a
   * freshly loaded definition starts with no cached connection and the first createConnection call
   * builds one.
   */
  @XmlTransient
  private long cacheMillis;
  /**
   * Null when no timeout attribute was stored; getTimeout returns it unchanged.
   */
  @XmlAttribute( required = false )
  @Nullable
  private Integer googleTimeOut;

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetDataSource()
  {}

  // -----------------------------------------------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetDataSource( String googleId, String googlePrivateKey, String fileName )
  {
    super( googleId, googlePrivateKey );
    // The credentials go to the Drive base; the file id stays unset until a wizard or setFileId
    // supplies it.
    this.fileName = fileName;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public String getFileId()
  {
    return fileId;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public void setFileId( String spreadsheetId )
  {
    this.fileId = spreadsheetId;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public void setFileName( String fileName )
  {
    this.fileName = fileName;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public String getFileName()
  {
    return fileName;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected String getReportDataSourceType()
  {
    return "googleSpreadsheet";
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected String getReportDataSourceTypeCaption()
  {
    return "Google Spreadsheet";
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public boolean isDiscoverTablesSupported()
  {
    return true;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Nullable
  public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
  {
    return null;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public OlapBuilderGoogleSpreadsheetDataTable createEmptyDiscoverTable( String name )
  {
    return new OlapBuilderGoogleSpreadsheetDataTable( name );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public OlapBuilderGoogleSpreadsheetConnection createConnection( OlapRuntimeContext context, boolean forceRefresh )
  {
    // A new connection is made when a refresh is forced, when none is cached, or when the cached
    // one is at least cacheFileSec old. Example: with cacheFileSec 60 and a cache made at
    // 1,000,000 ms, a call at 1,030,000 sees 30,000 < 60,000 and reuses it, while a call at
    // 1,061,000 sees 61,000 >= 60,000 and builds a new one. With cacheFileSec 0 the limit is 0, so
    // a new connection is built on each call and none is stored.
    if( forceRefresh || ( cachedConnection == null ) || ( ( System.currentTimeMillis() - cacheMillis ) >= ( cacheFileSec * 1000 ) ) )
    {
      OlapBuilderGoogleSpreadsheetConnection cn = new OlapBuilderGoogleSpreadsheetConnection( this, cacheFileSec > 0 );
      // Only a caching configuration stores the new connection and restarts its clock, so a forced
      // refresh also replaces the cached one.
      if( cacheFileSec > 0 )
      {
        cachedConnection = cn;
        cacheMillis = System.currentTimeMillis();
      }
      return cn;
    }
    return cachedConnection;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  public List<String> discoverAllTablesNames( OlapBuilderGoogleSpreadsheetConnection con, boolean systemTables, @Nullable String nameBeginsWith )
  {
    // A sheet name is kept only when the base acceptTableNameForDiscoverTableNames accepts it for
    // the optional prefix; systemTables is not used.
    return con.getSheetNames( name -> acceptTableNameForDiscoverTableNames( nameBeginsWith, name ) );
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  @Override
  @Nullable
  public Integer getTimeout()
  {
    return googleTimeOut;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public void setExcelWithoutFormulas( boolean excelWithoutFormulas )
  {
    this.excelWithoutFormulas = excelWithoutFormulas;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  public boolean isWithoutFormulas()
  {
    return excelWithoutFormulas;
  }

  // -----------------------------------------------------------------------------------------------------------------------------------
  protected UxBuilderDataSourceType createUxType()
  {
    // The supplier defers building the wizard until the UX asks for it, and the wizard receives
    // this instance as its data source.
    return new UxBuilderDataSourceType( getTypeId(), getUxTypeImage(), () -> new OlapBuilderGoogleSpreadsheetDataSourceUxWizard( this, getTypeId() ) );
  }
}
