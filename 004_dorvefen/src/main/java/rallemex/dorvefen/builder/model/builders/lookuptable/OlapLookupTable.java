package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.OlapBuilderAbstractTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Table read once while the facts are built: maps the value of its "from" column to the values of
 * the "to" columns the dimensions are linked with (the first row of a "from" value wins).
 */
public class OlapLookupTable
{
	private final String tableName;

	private final String tableId;

	private final IOlapBuilderDataColumnDef from;

	/**
	 * Concurrent collections, so rows and "to" columns can be added while lookups run.
	 */
	private final List<IOlapBuilderDataColumnDef> tos = new CopyOnWriteArrayList<>();

	private final Map<Comparable, Comparable[]> rows = new ConcurrentHashMap<>();

	public OlapLookupTable( String tableName, String tableId, IOlapBuilderDataColumnDef from )
	{
		this.tableName = tableName;
		this.tableId = tableId;
		this.from = from;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableId()
	{
		return tableId;
	}

	public IOlapBuilderDataColumnDef getFrom()
	{
		return from;
	}

	/**
	 * A name already present is ignored, so a column keeps the index of its first add. The check
	 * and the add run under one lock.
	 */
	public synchronized void addTo( IOlapBuilderDataColumnDef to )
	{
		for ( IOlapBuilderDataColumnDef existing : tos )
			if ( existing.getName().equals( to.getName() ) )
				return;

		tos.add( to );
	}

	public int indexOfTo( IOlapBuilderDataColumnDef to )
	{
		for ( int idx = 0; idx < tos.size(); idx++ )
			if ( tos.get( idx ).getName().equals( to.getName() ) )
				return idx;

		// Reached only for a column never passed to addTo.
		throw new RuntimeException( "internal error: lookup table [" + tableName + "] missing column [" + to.getName() + "]" );
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public Map<Comparable, Comparable[]> getRows()
	{
		return rows;
	}

	/**
	 * The "to" values of the row of a "from" value; null when the value is not in the table.
	 */
	@Nullable
	public Comparable[] lookup( @Nullable Comparable fromValue )
	{
		// A null value never matches, and ConcurrentHashMap rejects null keys anyway.
		return fromValue == null ? null : rows.get( fromValue );
	}

	void addRow( IOlapBuilderTableRow row )
	{
		Comparable key = row.getJavaNativeDataValue( from );

		// Rows with no "from" value are left out of the table.
		if ( key == null )
			return;

		// Sized on the "to" columns known now: all addTo calls must come before rows are read, or
		// earlier rows are too short for later indices.
		Comparable[] values = new Comparable[tos.size()];

		for ( int idx = 0; idx < values.length; idx++ )
			values[idx] = row.getJavaNativeDataValue( tos.get( idx ) );

		// On a duplicate "from" value, the first row read wins.
		rows.putIfAbsent( key, values );
	}

	public IOlapBuilderTableListener createListener()
	{
		return new OlapBuilderAbstractTableListener()
		{
			@Override
			public boolean isForFactBuilding()
			{
				return true;
			}

			@Override
			public boolean onNewRow( OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, List<IOlapBuilderDataColumnDef> columns,
				@Nullable IOlapBuilderTablePartitionKey partition, int rowNb, IOlapBuilderTableRow data )
			{
				// Checked on every row, so cancelling stops the read between rows.
				context.assertNotCancelling( "add-lookup-table" );

				addRow( data );

				// Always true, so every row of the table is read.
				return true;
			}
		};
	}
}
