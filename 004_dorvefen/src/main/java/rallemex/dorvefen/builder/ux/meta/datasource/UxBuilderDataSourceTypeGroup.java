package rallemex.dorvefen.builder.ux.meta.datasource;

import java.util.ArrayList;
import java.util.List;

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

	public List<UxBuilderDataSourceType> getTypes()
	{
		return types;
	}

	public void add( UxBuilderDataSourceType type )
	{
		types.add( type );
	}
}
