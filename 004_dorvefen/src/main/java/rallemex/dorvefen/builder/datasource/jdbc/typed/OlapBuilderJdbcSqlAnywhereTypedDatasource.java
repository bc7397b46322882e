package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * SAP SQL Anywhere.
 */
public class OlapBuilderJdbcSqlAnywhereTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcSqlAnywhereTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case; Set.of throws when the same schema is listed twice.
		return Set.of( "SYS", "DBO", "RS_SYSTABGROUP", "SA_DEBUG", "DBA" );
	}
}
