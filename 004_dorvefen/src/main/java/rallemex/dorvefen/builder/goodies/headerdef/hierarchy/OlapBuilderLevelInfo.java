package rallemex.dorvefen.builder.goodies.headerdef.hierarchy;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;

/**
 * What a column is for its level: a key column, the name column, or a property (named).
 */
public class OlapBuilderLevelInfo
{
	public static final String KEY = "key";

	public static final String NAME = "name";

	private final String propertyName;

	private final IOlapBuilderDataColumnDef column;

	public OlapBuilderLevelInfo( String propertyName, IOlapBuilderDataColumnDef column )
	{
		this.propertyName = propertyName;
		this.column = column;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Case-insensitive, so "KEY" also marks a key column.
	 */
	public boolean isKey()
	{
		return KEY.equalsIgnoreCase( propertyName );
	}

	public boolean isName()
	{
		return NAME.equalsIgnoreCase( propertyName );
	}

	public IOlapBuilderDataColumnDef asColumn()
	{
		return column;
	}

	public IOlapBuilderPropertyDef asBuilderProperty()
	{
		return OlapBuilderProperty.createProperty( propertyName, column );
	}
}
