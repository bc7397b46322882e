package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Microsoft SQL Server.
 */
public class OlapBuilderJdbcSqlServerTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcSqlServerTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case, so "dbo"-style lower-case names from the driver still match.
		// Set.of throws on a duplicate.
		return Set.of( "SYS", "INFORMATION_SCHEMA", "GUEST", "DB_OWNER", "DB_ACCESSADMIN", "DB_SECURITYADMIN", "DB_DDLADMIN", "DB_BACKUPOPERATOR", "DB_DATAREADER", "DB_DATAWRITER", "DB_DENYDATAREADER", "DB_DENYDATAWRITER" );
	}
}
