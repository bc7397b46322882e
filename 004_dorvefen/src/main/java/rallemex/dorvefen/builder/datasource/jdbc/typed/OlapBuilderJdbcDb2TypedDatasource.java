package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * IBM DB2.
 */
public class OlapBuilderJdbcDb2TypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcDb2TypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case; Set.of throws on a duplicate entry, so each schema is listed
		// once.
		return Set.of( "SYSIBM", "SYSCAT", "SYSSTAT", "SYSTOOLS", "SYSFUN", "SYSPROC", "SYSIBMADM", "NULLID", "SQLJ" );
	}
}
