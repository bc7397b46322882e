package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * HyperSQL (HSQLDB).
 */
public class OlapBuilderJdbcHyperSqlTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcHyperSqlTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case to match the upper-cased schema name being tested.
		return Set.of( "INFORMATION_SCHEMA", "SYSTEM_LOBS" );
	}
}
