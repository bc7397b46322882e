package rallemex.dorvefen.builder.excel.datasource;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * A sheet of an Excel workbook: the first row holds the column names (when it is a header), the
 * types are guessed from the first data row; empty rows are skipped.
 */
public class OlapBuilderExcelDataTable extends OlapBuilderBaseDataTable<OlapBuilderExcelConnection>
{
	private final boolean trimStrings;

	private final boolean firstRowIsHeader;

	public OlapBuilderExcelDataTable( String sheetName, boolean trimStrings, boolean firstRowIsHeader, List<IOlapBuilderDataColumnDef> columns )
	{
		super( sheetName );
		this.trimStrings = trimStrings;
		this.firstRowIsHeader = firstRowIsHeader;
		setAllColumns( columns );
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		return "Excel Sheet";
	}

	private Sheet getSheet( OlapBuilderExcelConnection connection )
	{
		Sheet sheet = connection.getSheet( getName() );

		// A sheet renamed or removed since the table was defined fails the load with the table's
		// name.
		if ( sheet == null )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, getName(), "missing sheet" );

		return sheet;
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns( OlapRuntimeContext context, OlapBuilderExcelConnection connection, OlapBuilderErrorManager errorManager )
	{
		Sheet sheet = getSheet( connection );
		List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();

		// An empty sheet has no first row, and then no columns are found.
		Row header = sheet.getRow( sheet.getFirstRowNum() );

		if ( header == null )
			return columns;

		// Types come from the row right after the header; when that row is missing (blank), every
		// column falls back to STRING even if later rows hold data.
		Row firstData = firstRowIsHeader ? sheet.getRow( sheet.getFirstRowNum() + 1 ) : header;

		// getLastCellNum is one past the last cell index, e.g. cells A to C give 3 columns; cells
		// further right in later rows are not discovered.
		for ( int idx = 0; idx < header.getLastCellNum(); idx++ )
		{
			String name = firstRowIsHeader ? cellAsString( header.getCell( idx ) ) : "Column" + ( idx + 1 );

			// A blank or missing header cell is named by its position, e.g. the third cell becomes
			// "Column3".
			if ( name == null || name.isEmpty() )
				name = "Column" + ( idx + 1 );

			OlapBuilderInputType type = firstData == null ? OlapBuilderInputType.STRING : typeOf( firstData.getCell( idx ) );

			columns.add( new OlapBuilderDataColumn( type, "EXCEL", name ) );
		}

		return columns;
	}

	@Override
	public List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh( OlapRuntimeContext context, OlapBuilderExcelConnection connection, OlapBuilderErrorManager errorManager )
	{
		return discoverAllColumns( context, connection, errorManager );
	}

	private static OlapBuilderInputType typeOf( @Nullable Cell cell )
	{
		if ( cell == null )
			return OlapBuilderInputType.STRING;

		// Formulas are not evaluated here: a formula cell counts as the type of its last cached
		// result.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();

		switch ( type )
		{
			case NUMERIC:
				// Excel stores dates as numbers; only the cell format tells them apart.
				return DateUtil.isCellDateFormatted( cell ) ? OlapBuilderInputType.DATETIME : OlapBuilderInputType.DOUBLE;
			case BOOLEAN:
				return OlapBuilderInputType.BOOLEAN;
			// Strings, blanks and error cells all give STRING.
			default:
				return OlapBuilderInputType.STRING;
		}
	}

	@Nullable
	private String cellAsString( @Nullable Cell cell )
	{
		Object value = cellValue( cell );

		if ( value == null )
			return null;

		// Whole numbers lose the fraction, e.g. 42.0 gives "42" while 2.5 stays "2.5"; infinities
		// are excluded because rint leaves them unchanged.
		String text = value instanceof Double number && number == Math.rint( number ) && !Double.isInfinite( number ) ? Long.toString( number.longValue() ) : value.toString();

		// Trimming applies to every value turned into text, numbers and dates included.
		return trimStrings ? text.trim() : text;
	}

	@Nullable
	private static Object cellValue( @Nullable Cell cell )
	{
		if ( cell == null )
			return null;

		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();

		switch ( type )
		{
			case NUMERIC:
				// Dates become a LocalDateTime built from the cell's Date; other numbers stay a
				// Double.
				return DateUtil.isCellDateFormatted( cell ) ? new LocalDateTime( cell.getDateCellValue() ) : ( Object ) cell.getNumericCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue();
			case STRING:
				return cell.getStringCellValue();
			default:
				// Blank and error cells give null.
				return null;
		}
	}

	@Nullable
	private Comparable value( IOlapBuilderDataColumnDef column, @Nullable Cell cell )
	{
		// String columns go through cellAsString, so a number in a string column reads as "42"
		// rather than "42.0" and is trimmed when trimStrings is set.
		if ( column.getType().isString() )
			return cellAsString( cell );

		Object value = cellValue( cell );

		// An empty string in a non-string column is read as null rather than handed to the
		// conversion.
		if ( value == null || ( value instanceof String text && text.isEmpty() ) )
			return null;

		return column.getType().toJavaNativeValue( column.getName(), value );
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderExcelConnection> doCreateFullTableRowReader( OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount )
	{
		return new OlapBuilderAbstractTableRowReader<IOlapBuilderDataTableDef<OlapBuilderExcelConnection>, OlapBuilderExcelConnection>( context, connectionPool, maxRowCount, this, getName() )
		{
			private Iterator<Row> rows;

			@Override
			public void doInit()
			{
				initConnection();
				// rowIterator yields only rows that exist in the sheet, so fully blank physical
				// rows are never seen.
				rows = getSheet( connection ).rowIterator();

				// Drops the first existing row, the same row discovery used for the header.
				if ( firstRowIsHeader && rows.hasNext() )
					rows.next();
			}

			@Override
			public boolean isRowSafe()
			{
				return true;
			}

			@Override
			@Nullable
			public IOlapBuilderTableRow doNextRow()
			{
				List<IOlapBuilderDataColumnDef> columns = getAllColumns();

				while ( rows.hasNext() )
				{
					Row row = rows.next();
					// A new array per row: the returned row reads from it, so it stays valid after
					// the next call.
					Comparable[] values = new Comparable[columns.size()];
					boolean empty = true;

					for ( IOlapBuilderDataColumnDef column : columns )
					{
						values[column.getIndex()] = value( column, row.getCell( column.getIndex() ) );
						// A row is skipped only when every column is null; an empty-string cell in
						// a string column still keeps it.
						empty &= values[column.getIndex()] == null;
					}

					if ( !empty )
						return column -> values[column.getIndex()];
				}

				// Null ends the read once the sheet has no more rows.
				return null;
			}
		};
	}
}
