package rallemex.dorvefen.builder.model.impl.view.java;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderMultiTableDataViewLogic;
import rallemex.dorvefen.builder.model.impl.view.javascript.tablecache.OlapBuilderCacheTableWrapper;
import rallemex.dorvefen.builder.model.impl.view.javascript.tablecache.OlapBuilderTableCache;
import rallemex.dorvefen.builder.model.impl.view.javasimple.OlapBuilderPassthroughRow;
import rallemex.dorvefen.pub.view.IOlapBuilderViewLogic;
import rallemex.dorvefen.pub.view.IOlapCachedTable;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;
import rallemex.dorvefen.pub.view.IOlapDataTableRow;
import rallemex.dorvefen.pub.view.IOlapReadOnlyDataRow;
import rallemex.dorvefen.pub.view.IOlapViewContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the user code of a JAVA view: the rows of the cached tables are kept in memory, then each
 * row of the main table is given to the user code, which fires the rows of the view.
 */
public class OlapBuilderJavaDataViewLogic extends OlapBuilderBaseLanguageDataViewLogic<OlapBuilderJavaDataView>
{
	/**
	 * Serializes the main-table rows and the completion call, so these paths never run the user
	 * code from two threads at once.
	 */
	private final Object rowLock = new Object();

	@Nullable
	private IOlapBuilderViewLogic javaInstance;

	/**
	 * Keyed by underlying; only tables other than the main one get a cache.
	 */
	private final Map<IOlapBuilderTabularDataDef, OlapBuilderTableCache> tableCaches = new HashMap<>();

	/**
	 * Maps names to cached tables in underlying order, as handed to the user code. When two
	 * underlyings share a name, the later one wins.
	 */
	private final Map<String, IOlapCachedTable> cachedTables = new LinkedHashMap<>();

	private boolean mainTableStarted;

	public OlapBuilderJavaDataViewLogic( OlapBuilderJavaDataView view )
	{
		super( view );
	}

	@Override
	protected void assertAvailable( OlapBuilderContext context )
	{
		// Java views must be activated in the context before they run.
		context.assertJavaViewActivated();
	}

	@Override
	protected void onProcessingInit( OlapBuilderContext context )
	{
		super.onProcessingInit( context );

		try
		{
			// The user code instance is obtained at init. Any failure becomes JAVA_VIEW_ERROR
			// naming the view.
			javaInstance = view.getOrCreateInstance();
		}
		catch ( Exception ex )
		{
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.JAVA_VIEW_ERROR, view.getName(), ex );
		}

		// Reset so that every run starts with empty caches and calls onInitMainTable again.
		tableCaches.clear();
		cachedTables.clear();
		mainTableStarted = false;

		for ( IOlapBuilderTabularDataDef underlying : view.getDirectUnderlyings() )
		{
			// Compared by identity; the main table is streamed row by row, not cached.
			if ( underlying == view.getDirectUnderlying() )
				continue;

			OlapBuilderTableCache cache = new OlapBuilderTableCache( context, underlying );

			tableCaches.put( underlying, cache );
			cachedTables.put( underlying.getName(), new OlapBuilderCacheTableWrapper( cache ) );
		}
	}

	@Override
	public boolean onNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
		@Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data )
	{
		// Rows of cached tables are only stored and never reach the user code here. Returning true
		// keeps that table going.
		OlapBuilderTableCache cache = tableCaches.get( tabularData );

		if ( cache != null )
		{
			// Each cache has its own lock, separate from rowLock, which guards the main rows.
			synchronized ( cache.getLock() )
			{
				cache.onNewRow( rowNb, data );
			}
			return true;
		}

		synchronized ( rowLock )
		{
			IOlapDataTableDef mainTableDef = mainTableDef( tabularData );

			// On the first main row, the caches are trimmed and the user code is told the main
			// table is starting. The cached tables are expected to be fully loaded by then.
			if ( !mainTableStarted )
			{
				mainTableStarted = true;
				tableCaches.values().forEach( OlapBuilderTableCache::trimToSize );
				javaInstance.onInitMainTable( cachedTables, mainTableDef );
			}

			OlapBuilderPassthroughRow row = new OlapBuilderPassthroughRow( tabularData, mapViewToUnderlying, mapUnderlyingRows, data, rowNb );

			// The user code's answer is returned, so false stops the main table.
			return javaInstance.onNewRow( new ViewContext( context, originalTable, partition, rowNb ), cachedTables, mainTableDef, row );
		}
	}

	@Override
	protected void onMainTableProcessingCompleted( OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData )
	{
		synchronized ( rowLock )
		{
			// Partition null and row number -1, because completion is not tied to a row.
			javaInstance.onProcessingCompleted( new ViewContext( context, tabularData, null, -1 ), cachedTables );
		}
	}

	private static IOlapDataTableDef mainTableDef( IOlapBuilderTabularDataDef tabularData )
	{
		// Name and columns are read from the table on each call, not captured at creation.
		return new IOlapDataTableDef()
		{
			@Override
			public String getName()
			{
				return tabularData.getName();
			}

			@Override
			public List<? extends IOlapColumnDef> getColumns()
			{
				return tabularData.getSelectedColumns();
			}
		};
	}

	/**
	 * What the user code may do with the rows of the view.
	 */
	private class ViewContext implements IOlapViewContext
	{
		private final OlapBuilderContext context;

		private final IOlapBuilderTabularDataDef originalTable;

		@Nullable
		private final IOlapBuilderTablePartitionKey partition;

		private final int rowNb;

		ViewContext( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, @Nullable IOlapBuilderTablePartitionKey partition, int rowNb )
		{
			this.context = context;
			this.originalTable = originalTable;
			this.partition = partition;
			this.rowNb = rowNb;
		}

		@Override
		public void fireRow( IOlapReadOnlyDataRow row )
		{
			// The row passes through the view's filters and listeners under the current row number
			// and partition. Values are read from the user's row column by column, not copied.
			view.fireTableNewRow( context, originalTable, partition, rowNb, column -> row.get( column ) );
		}

		@Override
		public IOlapDataTableRow newRow()
		{
			// Rebuilt on each call; if two columns share a name, the last one is kept.
			Map<String, IOlapBuilderDataColumnDef> columnsByName = new HashMap<>();

			for ( IOlapBuilderDataColumnDef column : view.getSelectedColumns() )
				columnsByName.put( column.getName(), column );

			return new OlapBuilderMultiTableDataViewLogic.OlapNewDataRow( view.getName(), columnsByName, view.getSelectedColumns() );
		}

		@Override
		public IOlapDataTableRow copyRow( IOlapReadOnlyDataRow row )
		{
			IOlapDataTableRow copy = newRow();

			// Only the view's selected columns are copied; other values in the source row are left
			// out.
			for ( IOlapBuilderDataColumnDef column : view.getSelectedColumns() )
				copy.set( column, row.get( column ) );

			return copy;
		}

		@Override
		public void addColumn( String name, Class type, String title )
		{
			// Shorthand for a column that is not a measure.
			addColumn( name, type, title, false );
		}

		@Override
		public void addColumn( String name, Class type, String title, boolean measure )
		{
			view.addColumn( name, type, title, false );
		}
	}
}
