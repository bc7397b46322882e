package rallemex.dorvefen.builder.model.impl.view.javascript.tablecache;

import rallemex.dorvefen.pub.view.IOlapCachedTable;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;

import java.util.stream.Stream;

/**
 * A table cache as given to the user code of a view.
 */
public class OlapBuilderCacheTableWrapper implements IOlapCachedTable
{
	private final OlapBuilderTableCache tableCache;

	public OlapBuilderCacheTableWrapper( OlapBuilderTableCache tableCache )
	{
		this.tableCache = tableCache;
	}

	public OlapBuilderTableCache getTableCache()
	{
		return tableCache;
	}

	/**
	 * Builds a new wrapper per call without checking rowIdx against size(); the index is used only
	 * when a value is read.
	 */
	public OlapBuilderCacheRowWrapper row( int rowIdx )
	{
		return new OlapBuilderCacheRowWrapper( this, rowIdx );
	}

	public Stream<OlapBuilderCacheRowWrapper> stream()
	{
		return tableCache.stream( this );
	}

	@Override
	public IOlapDataTableDef getTableDef()
	{
		return tableCache.getTableDef();
	}

	@Override
	public int size()
	{
		return tableCache.size();
	}

	@Override
	public IOlapCachedTable groupBy( String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes )
	{
		// Grouping is done by the cache itself, and its result is returned as the cache gives it,
		// not wrapped here.
		return tableCache.groupBy( groupByColumns, aggregationColumns, aggregationTypes );
	}
}
