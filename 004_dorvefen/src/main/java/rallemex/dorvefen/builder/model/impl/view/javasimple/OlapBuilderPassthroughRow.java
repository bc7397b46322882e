package rallemex.dorvefen.builder.model.impl.view.javasimple;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;
import rallemex.dorvefen.pub.view.IOlapReadOnlyDataRow;

import java.util.List;
import java.util.Map;

/**
 * The row of the main table as seen by the user code: a view column (or a column name) reads the
 * main table column it comes from; generated columns have no value here.
 */
public class OlapBuilderPassthroughRow implements IOlapReadOnlyDataRow
{
	private final IOlapBuilderTabularDataDef table;

	private final Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> viewToUnderlying;

	private final Map<String, IOlapBuilderDataColumnDef> underlyingByName;

	private final IOlapBuilderTableRow row;

	private final int rowNb;

	public OlapBuilderPassthroughRow( IOlapBuilderTabularDataDef table, Map<IOlapBuilderDataColumnDef, IOlapBuilderDataColumnDef> viewToUnderlying,
		Map<String, IOlapBuilderDataColumnDef> underlyingByName, IOlapBuilderTableRow row, int rowNb )
	{
		this.table = table;
		this.viewToUnderlying = viewToUnderlying;
		this.underlyingByName = underlyingByName;
		this.row = row;
		this.rowNb = rowNb;
	}

	@Override
	public IOlapDataTableDef getTableDef()
	{
		// A new definition on each call, reading the table's name and selected columns each time
		// it is asked.
		return new IOlapDataTableDef()
		{
			@Override
			public String getName()
			{
				return table.getName();
			}

			@Override
			public List<? extends IOlapColumnDef> getColumns()
			{
				return table.getSelectedColumns();
			}
		};
	}

	@Override
	public Comparable get( IOlapColumnDef columnDef )
	{
		// Only builder columns mapped to a main table column read through the map; any other
		// column, or a view column without a source, falls back to its name.
		IOlapBuilderDataColumnDef underlying = columnDef instanceof IOlapBuilderDataColumnDef builderColumn ? viewToUnderlying.get( builderColumn ) : null;

		if ( underlying == null )
			return get( columnDef.getName() );

		return row.getJavaNativeDataValue( underlying );
	}

	@Override
	public Comparable get( String columnName )
	{
		IOlapBuilderDataColumnDef underlying = underlyingByName.get( columnName );

		// A name that is no main table column, such as a generated column, gives null rather than
		// an error.
		return underlying == null ? null : row.getJavaNativeDataValue( underlying );
	}
}
