package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Snowflake (database as catalog).
 */
public class OlapBuilderJdbcSnowflakeTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcSnowflakeTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case to match the upper-cased schema name being tested.
		return Set.of( "INFORMATION_SCHEMA" );
	}

	@Override
	protected String getCatalogForMeta()
	{
		// An empty dbName becomes null, so tables are then listed from every catalog.
		return emptyAsNull( dbName );
	}
}
