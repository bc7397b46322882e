package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

/**
 * Plain SQL: the columns are read from the meta data of a query.
 */
public class OlapBuilderJdbcPlainTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcPlainTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	/**
	 * Columns are then found by running a query instead of reading the driver's meta data.
	 */
	@Override
	public boolean isDiscoverColumnOnMetaSupported()
	{
		return false;
	}
}
