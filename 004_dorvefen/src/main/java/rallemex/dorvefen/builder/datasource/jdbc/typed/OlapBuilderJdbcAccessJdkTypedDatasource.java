package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * MS Access (UCanAccess driver).
 */
public class OlapBuilderJdbcAccessJdkTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcAccessJdkTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	/**
	 * Entries are upper case; Set.of rejects a duplicate entry by throwing when this method is
	 * called.
	 */
	@Override
	protected Set<String> getSystemSchemas()
	{
		return Set.of( "SYSTEM_LOBS", "INFORMATION_SCHEMA" );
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
