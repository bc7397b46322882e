package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

import rallemex.dorvefen.pub.view.IOlapCachedTableRow;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;

import org.jetbrains.annotations.Nullable;

/**
 * Placeholder for a lookup without matching row: every column (of the table) is null.
 */
public class OlapBuilderCacheMissingRowWrapper implements IOlapCachedTableRow
{
	private final OlapBuilderCacheTableWrapper tableWrapper;

	/**
	 * Stands in for a lookup that found no row, keeping only the table so the definition and
	 * column lookups still work.
	 */
	public OlapBuilderCacheMissingRowWrapper( OlapBuilderCacheTableWrapper tableWrapper )
	{
		this.tableWrapper = tableWrapper;
	}

	@Override
	public IOlapDataTableDef getTableDef()
	{
		return tableWrapper.getTableDef();
	}

	@Override
	@Nullable
	public Comparable get( IOlapColumnDef columnDef )
	{
		// The column is looked up as on a matching row, so a column unknown to the cache gets the
		// same outcome here; a known column always reads null.
		tableWrapper.getTableCache().getExistingColumnIndex( columnDef );
		return null;
	}

	@Override
	@Nullable
	public Comparable get( String columnName )
	{
		tableWrapper.getTableCache().getExistingColumn( columnName );
		return null;
	}
}
