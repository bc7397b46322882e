package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Objects;

/**
 * A lookup table is shared by all the links using the same table and "from" column.
 */
public class OlapLookupTableKey
{
	private final String tableId;

	private final String fromColumnName;

	public OlapLookupTableKey( String tableId, IOlapBuilderDataColumnDef from )
	{
		this.tableId = tableId;
		this.fromColumnName = from.getName();
	}

	@Override
	public boolean equals( Object obj )
	{
		// The "to" columns play no part, so every link on the same table and "from" column shares
		// one lookup table.
		return obj instanceof OlapLookupTableKey other && tableId.equals( other.tableId ) && fromColumnName.equals( other.fromColumnName );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( tableId, fromColumnName );
	}

	@Override
	public String toString()
	{
		return tableId + "." + fromColumnName;
	}
}
