package rallemex.dorvefen.builder.excel.datasource;

import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.Nullable;

/**
 * Connection to an Excel workbook already loaded (its owner opens and closes the workbook); the
 * tables are its sheets.
 */
public class OlapBuilderExcelConnection extends OlapBuilderAbstractConnection<OlapBuilderBaseDataSource>
{
	/**
	 * Not owned by the connection: onClose leaves it alone, and the caller that loaded it closes
	 * it.
	 */
	private final Workbook workbook;

	public OlapBuilderExcelConnection( OlapBuilderBaseDataSource dataSource, Workbook workbook )
	{
		super( dataSource );
		this.workbook = workbook;
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	@Nullable
	public Sheet getSheet( String sheetName )
	{
		// Sheets are handed out only through an open connection, as with other data sources,
		// although the workbook is already in memory.
		assertIsOpen();
		// Null when the workbook has no sheet of that name.
		return workbook.getSheet( sheetName );
	}

	/**
	 * Nothing to acquire or release: the workbook is handed in already loaded.
	 */
	@Override
	protected void onOpen( OlapRuntimeContext context ) throws OlapBuilderErrorException
	{
	}

	@Override
	protected void onClose()
	{
	}
}
