package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

/**
 * Hive / Impala.
 */
public class OlapBuilderHiveSqlTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderHiveSqlTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	/**
	 * Overrides the base default of true for this dialect.
	 */
	@Override
	public boolean supportsAutoCommit()
	{
		return false;
	}
}
