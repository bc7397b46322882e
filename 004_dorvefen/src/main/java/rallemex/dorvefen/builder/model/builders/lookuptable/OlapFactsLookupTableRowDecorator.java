package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Decorates the facts rows so the dimensions linked through a lookup table read their key from the
 * lookup row instead of the facts columns.
 */
public class OlapFactsLookupTableRowDecorator
{
	/**
	 * Per dimension position, the lookup table giving its key (null for a regular dimension).
	 */
	private final OlapFactsLookupTable[] tablesByDimension;

	private final List<OlapFactsLookupTable> tables;

	private OlapFactsLookupTableRowDecorator( OlapFactsLookupTable[] tablesByDimension, List<OlapFactsLookupTable> tables )
	{
		this.tablesByDimension = tablesByDimension;
		this.tables = tables;
	}

	public static OlapFactsLookupTableRowDecorator create( int dimensionCount, List<OlapFactsLookupTable> tables )
	{
		// Indexed by dimension position, so every position must be below dimensionCount. If two
		// tables claim one position, the later table in the list wins.
		OlapFactsLookupTable[] tablesByDimension = new OlapFactsLookupTable[dimensionCount];

		for ( OlapFactsLookupTable table : tables )
			for ( int position : table.getDimensionPositions() )
				tablesByDimension[position] = table;

		return new OlapFactsLookupTableRowDecorator( tablesByDimension, tables );
	}

	public IOlapBuilderTableRow decorateRow( IOlapBuilderTableRow row )
	{
		// One slot per table at its resolved index. Indices must run from 0 to size - 1 without
		// repeats, or a slot is overwritten or out of range.
		Comparable[][] lookupRows = new Comparable[tables.size()][];

		// Each table is looked up once per row, and all dimensions linked through it share the
		// result.
		for ( OlapFactsLookupTable table : tables )
			lookupRows[table.getResolvedIndex()] = table.lookupRow( row );

		return new DecoratedRow( row, lookupRows );
	}

	private class DecoratedRow implements IOlapBuilderTableRow
	{
		private final IOlapBuilderTableRow row;

		private final Comparable[][] lookupRows;

		DecoratedRow( IOlapBuilderTableRow row, Comparable[][] lookupRows )
		{
			this.row = row;
			this.lookupRows = lookupRows;
		}

		@Override
		@Nullable
		public Comparable getJavaNativeDataValue( IOlapBuilderDataColumnDef column )
		{
			return row.getJavaNativeDataValue( column );
		}

		@Override
		public boolean isEmpty()
		{
			return row.isEmpty();
		}

		@Override
		@Nullable
		public OlapMember[] hasMembers()
		{
			return row.hasMembers();
		}

		@Override
		@Nullable
		public Comparable getJavaNativeDataValueForResolveMembers( int dimensionIndex, List<IOlapBuilderDataColumnDef> columns )
		{
			OlapFactsLookupTable table = tablesByDimension[dimensionIndex];

			// A dimension without a lookup table reads its key from the facts row as usual.
			if ( table == null )
				return row.getJavaNativeDataValueForResolveMembers( dimensionIndex, columns );

			// A join value missing from the lookup table gives a null key for the dimension.
			return table.getValue( lookupRows[table.getResolvedIndex()], dimensionIndex );
		}
	}
}
