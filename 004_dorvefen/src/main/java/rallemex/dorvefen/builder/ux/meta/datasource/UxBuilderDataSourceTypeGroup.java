package rallemex.dorvefen.builder.ux.meta.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The data source types shown together in the builder UX.
 */
public class UxBuilderDataSourceTypeGroup
{
	private final UxBuilderDataSourceTypeGroupId id;

	private final List<UxBuilderDataSourceType> types = new ArrayList<>();

	public UxBuilderDataSourceTypeGroup( UxBuilderDataSourceTypeGroupId id )
	{
		this.id = id;
	}

	public UxBuilderDataSourceTypeGroupId getId()
	{
		return id;
	}

	/**
	 * The live list: adding to it directly skips the id check of add.
	 */
	public List<UxBuilderDataSourceType> getTypes()
	{
		return types;
	}

	/**
	 * A type already listed under the same id (a JDBC edition is listed by the JDBC data source and
	 * by its own class) is not listed again.
	 */
	public void add( UxBuilderDataSourceType type )
	{
		// Two types with equal ids, or both with null ids, count as the same; the first one added
		// is kept.
		if ( types.stream().noneMatch( listed -> Objects.equals( listed.getId(), type.getId() ) ) )
		{
			types.add( type );
		}
	}
}
