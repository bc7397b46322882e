package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

import rallemex.dorvefen.pub.view.IOlapCachedTableRow;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;

/**
 * One row of a table cache, read in place.
 */
public class OlapBuilderCacheRowWrapper implements IOlapCachedTableRow
{
	private final OlapBuilderCacheTableWrapper tableWrapper;

	private final int rowIdx;

	public OlapBuilderCacheRowWrapper( OlapBuilderCacheTableWrapper tableWrapper, int rowIdx )
	{
		this.tableWrapper = tableWrapper;
		this.rowIdx = rowIdx;
	}

	@Override
	public IOlapDataTableDef getTableDef()
	{
		return tableWrapper.getTableDef();
	}

	@Override
	public Comparable get( IOlapColumnDef columnDef )
	{
		OlapBuilderTableCache cache = tableWrapper.getTableCache();

		// Nothing is copied: each get reads the cache at rowIdx, so the row shows what the cache
		// holds at that index when it is read.
		return cache.getValue( rowIdx, cache.getExistingColumnIndex( columnDef ) );
	}

	@Override
	public Comparable get( String columnName )
	{
		OlapBuilderTableCache cache = tableWrapper.getTableCache();

		return cache.getValue( rowIdx, cache.getExistingColumn( columnName ).getIndex() );
	}
}
