/*
 * Persisted table definition for one sheet of a Google Drive spreadsheet. Reading and column
 * discovery are delegated: rows come from a dedicated row reader. Both discovery methods build a
 * temporary Excel table from this table's name, trim flag and columns, copy this table's listeners
 * onto it, and run its refresh discovery against the Excel connection held by the spreadsheet
 * connection.
 */
package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.excel.datasource.OlapBuilderExcelDataTable;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement( name = "goSpreadsheetDT" )
public class OlapBuilderGoogleSpreadsheetDataTable
  extends OlapBuilderBaseDataTable<OlapBuilderGoogleSpreadsheetConnection>
{
  // -----------------------------------------------------------------------------------------------------------------------------------
  public static final CdProperty TRIM_STRINGS = new CdReadWriteProperty( OlapBuilderGoogleSpreadsheetDataTable.class, "trimStrings" );

  // -----------------------------------------------------------------------------------------------------------------------------------
  @XmlAttribute( required = false )
  private boolean trimStrings;

  // ----------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetDataTable()
  {}

  // ----------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetDataTable( String name )
  {
    super( name );
  }

  // ----------------------------------------------------------------------------------------------
  public boolean isTrimStrings()
  {
    return trimStrings;
  }

  // ----------------------------------------------------------------------------------------------
  public String getInternalFriendlyTypeName()
  {
    return "Google Drive Spreadsheet";
  }

  protected IOlapBuilderTableRowReader<OlapBuilderGoogleSpreadsheetConnection> doCreateFullTableRowReader( OlapBuilderContext context,
                                                                                                           OlapBuilderConnectionPool pool, int maxRowCount )
  {
    // The reader gets the context, pool and maxRowCount as given, plus this table.
    return new OlapBuilderGoogleSpreadsheetDataTableRowReader( context, pool, maxRowCount, this );
  }

  @Override
  protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns( OlapRuntimeContext context,
                                                                            OlapBuilderGoogleSpreadsheetConnection con,
                                                                            OlapBuilderErrorManager errorManager )
  {
    // Initial discovery reuses the Excel table's refresh path, so first discovery and refresh
    // derive columns the same way.
    return buildTable().doDiscoverAllColumnsForRefresh( context, con.getExcelConn(), errorManager );
  }

  @Override
  protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh( OlapRuntimeContext context,
                                                                                      OlapBuilderGoogleSpreadsheetConnection con,
                                                                                      OlapBuilderErrorManager errorManager )
  {
    return buildTable().doDiscoverAllColumnsForRefresh( context, con.getExcelConn(), errorManager );
  }

  protected OlapBuilderExcelDataTable buildTable()
  {
    // A new Excel table is built on every call from this table's name, trim flag, the constant
    // true and its current columns, so later edits here are picked up on the next discovery.
    OlapBuilderExcelDataTable table = new OlapBuilderExcelDataTable( getName(), trimStrings, true, getAllColumns() );
    // Copying the listeners lets anything observing this table also hear what the temporary Excel
    // table reports during discovery.
    for( IOlapBuilderTableListener listener: listeners() )
      table.addListener( listener );
    return table;
  }
}
