package rallemex.dorvefen.builder.googleapi.drive.datasource;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.OlapBuilderAbstractTableRow;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * Reads the rows of one sheet of the downloaded workbook; the first row holds the column names
 * and column i of the table is column i of the sheet.
 */
public class OlapBuilderGoogleSpreadsheetDataTableRowReader
  extends OlapBuilderAbstractTableRowReader<OlapBuilderGoogleSpreadsheetDataTable, OlapBuilderGoogleSpreadsheetConnection>
{
  /**
   * For example a max row count of 0 gives Integer.MAX_VALUE rows.
   */
  private final int maxRowsToRead;
  @Nullable
  private Iterator<Row> rows;
  @Nullable
  private FormulaEvaluator evaluator;
  private boolean trimStrings;
  /**
   * Data rows returned so far; the header row is not counted.
   */
  private int rowsCount;

  // ----------------------------------------------------------------------------------------------
  public OlapBuilderGoogleSpreadsheetDataTableRowReader( OlapBuilderContext context, OlapBuilderConnectionPool pool, int maxRowCount,
                                                         OlapBuilderGoogleSpreadsheetDataTable table )
  {
    super( context, pool, maxRowCount, table, table.getName() );
    // Zero or a negative max row count means no limit.
    this.maxRowsToRead = maxRowCount > 0 ? maxRowCount : Integer.MAX_VALUE;
  }

  // ----------------------------------------------------------------------------------------------
  @Override
  public void doInit()
  {
    initConnection();
    // The sheet is looked up by the table name.
    final Sheet sheet = connection.getSheet( table.getName() );
    if( sheet == null )
    {
      throw new OlapBuilderErrorException( OlapBuilderErrorCode.TABLE_NOT_FOUND, table.getName() );
    }
    trimStrings = table.isTrimStrings();
    // Formulas are evaluated unless the data source says the workbook holds none worth computing:
    // the values cached in the file are then read as they are.
    evaluator = connection.getDataSource().isWithoutFormulas() ? null : sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
    // Reset so a new init reads the sheet from its start.
    rowsCount = 0;
    rows = sheet.rowIterator();
    // skip the header row
    if( rows.hasNext() )
      rows.next();
  }

  // ----------------------------------------------------------------------------------------------
  @Override
  public boolean isRowSafe()
  {
    return true;
  }

  // ----------------------------------------------------------------------------------------------
  @Override
  public IOlapBuilderTableRow doNextRow()
  {
    // Null before doInit, at the row limit, or past the last row.
    if( rows == null || rowsCount >= maxRowsToRead || !rows.hasNext() )
    {
      return null;
    }
    // Counted as it is taken: a limit of 10 returns 10 data rows.
    rowsCount++;
    final Row row = rows.next();
    return new OlapBuilderAbstractTableRow()
    {
      @Nullable
      @Override
      protected Object getDataImpl( IOlapBuilderDataColumnDef columnDef )
      {
        // Blank cells are read as null, like missing ones.
        final Cell cell = row.getCell( columnDef.getIndex(), Row.MissingCellPolicy.RETURN_BLANK_AS_NULL );
        return cell == null ? null : toValue( cell );
      }
    };
  }

  // ----------------------------------------------------------------------------------------------
  @Nullable
  private Object toValue( Cell cell )
  {
    CellType type = cell.getCellType();
    if( type == CellType.FORMULA )
    {
      // evaluateFormulaCell stores the result in the cell, so the getters below read the computed
      // value; without an evaluator they read the value cached in the file.
      type = evaluator != null ? evaluator.evaluateFormulaCell( cell ) : cell.getCachedFormulaResultType();
    }
    switch( type )
    {
      case NUMERIC:
        // Dates are numbers with a date format in Excel.
        return DateUtil.isCellDateFormatted( cell ) ? LocalDateTime.fromDateFields( cell.getDateCellValue() ) : cell.getNumericCellValue();
      case STRING:
        final String value = cell.getStringCellValue();
        return trimStrings ? value.trim() : value;
      case BOOLEAN:
        return cell.getBooleanCellValue();
      default:
        // blank and error cells
        return null;
    }
  }
}
