package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Amazon Redshift (PostgreSQL like).
 */
public class OlapBuilderJdbcAWSRedshiftTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcAWSRedshiftTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case because isSchemaAccepted upper-cases the schema name before the
		// lookup.
		return Set.of( "PG_CATALOG", "INFORMATION_SCHEMA", "PG_INTERNAL" );
	}
}
