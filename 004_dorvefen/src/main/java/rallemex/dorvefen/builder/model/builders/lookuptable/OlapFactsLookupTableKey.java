package rallemex.dorvefen.builder.model.builders.lookuptable;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;

import java.util.Objects;

/**
 * Lookup table as used by one facts: the table, its "from" column and the facts column joined on it.
 */
public class OlapFactsLookupTableKey
{
	private final String tableId;

	private final String fromColumnName;

	private final String factsJoinColumnName;

	public OlapFactsLookupTableKey( String tableId, IOlapBuilderDataColumnDef from, IOlapBuilderDataColumnDef factsJoinCol )
	{
		this.tableId = tableId;
		this.fromColumnName = from.getName();
		this.factsJoinColumnName = factsJoinCol.getName();
	}

	@Override
	public boolean equals( Object obj )
	{
		// Columns are compared by name only, so two column definitions with the same name give
		// equal keys.
		return obj instanceof OlapFactsLookupTableKey other && tableId.equals( other.tableId ) && fromColumnName.equals( other.fromColumnName ) && factsJoinColumnName.equals( other.factsJoinColumnName );
	}

	@Override
	public int hashCode()
	{
		// Built from the same three fields as equals, so equal keys hash alike.
		return Objects.hash( tableId, fromColumnName, factsJoinColumnName );
	}
}
