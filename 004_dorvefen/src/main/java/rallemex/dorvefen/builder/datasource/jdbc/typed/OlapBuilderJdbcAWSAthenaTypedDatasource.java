package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Amazon Athena: tables of a catalog.
 */
public class OlapBuilderJdbcAWSAthenaTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcAWSAthenaTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	/**
	 * The entry is upper case because schema names are upper-cased before the lookup.
	 */
	@Override
	protected Set<String> getSystemSchemas()
	{
		return Set.of( "INFORMATION_SCHEMA" );
	}

	/**
	 * dbName is returned as is, without going through emptyAsNull as the other catalog dialects
	 * do.
	 */
	@Override
	protected String getCatalogForMeta()
	{
		return dbName;
	}
}
