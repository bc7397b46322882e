package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A lookup table joined to the rows of one facts: the facts join column value selects the lookup
 * row, whose "to" columns give the keys of the dimensions linked through it.
 */
public class OlapFactsLookupTable
{
	private final String measureGroupName;

	private final OlapLookupTable lookupTable;

	private final IOlapBuilderDataColumnDef factsJoinCol;

	/**
	 * Three parallel lists: entry i holds a dimension, its position, and the index of its "to"
	 * column in the lookup row.
	 */
	private final List<OlapDimension> dimensions = new ArrayList<>();

	private final List<Integer> dimensionPositions = new ArrayList<>();

	private final List<Integer> toIndices = new ArrayList<>();

	/**
	 * Stays -1 until set. It is this table's slot in the decorator's lookup row array, so it must
	 * be unique and below the table count.
	 */
	private int resolvedIndex = -1;

	public OlapFactsLookupTable( String measureGroupName, OlapLookupTable lookupTable, IOlapBuilderDataColumnDef factsJoinCol )
	{
		this.measureGroupName = measureGroupName;
		this.lookupTable = lookupTable;
		this.factsJoinCol = factsJoinCol;
	}

	public void addDimension( OlapDimension dimension, int position, IOlapBuilderDataColumnDef toCol )
	{
		dimensions.add( dimension );
		dimensionPositions.add( position );
		// The "to" column must already be added to the lookup table, or indexOfTo throws.
		toIndices.add( lookupTable.indexOfTo( toCol ) );
	}

	public void setResolvedIndex( int resolvedIndex )
	{
		this.resolvedIndex = resolvedIndex;
	}

	public int getResolvedIndex()
	{
		return resolvedIndex;
	}

	public String getMeasureGroupName()
	{
		return measureGroupName;
	}

	public OlapLookupTable getLookupTable()
	{
		return lookupTable;
	}

	public List<Integer> getDimensionPositions()
	{
		return dimensionPositions;
	}

	/**
	 * The lookup row of a facts row; null when its join value is not in the lookup table.
	 */
	@Nullable
	public Comparable[] lookupRow( IOlapBuilderTableRow row )
	{
		return lookupTable.lookup( row.getJavaNativeDataValue( factsJoinCol ) );
	}

	/**
	 * The key value for the dimension at the given position, read from the lookup row.
	 */
	@Nullable
	public Comparable getValue( @Nullable Comparable[] lookupRow, int dimensionPosition )
	{
		if ( lookupRow == null )
			return null;

		// The position must have been given to addDimension; otherwise indexOf yields -1 and the
		// get below fails.
		int idx = dimensionPositions.indexOf( dimensionPosition );

		return lookupRow[toIndices.get( idx )];
	}
}
