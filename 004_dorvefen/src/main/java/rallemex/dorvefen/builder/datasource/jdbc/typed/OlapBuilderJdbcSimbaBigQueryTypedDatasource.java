package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Google BigQuery through the Simba driver (project as catalog).
 */
public class OlapBuilderJdbcSimbaBigQueryTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcSimbaBigQueryTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case; a duplicate entry would make Set.of throw.
		return Set.of( "INFORMATION_SCHEMA" );
	}

	@Override
	protected String getCatalogForMeta()
	{
		// An empty dbName becomes null, so tables are then listed from every catalog.
		return emptyAsNull( dbName );
	}
}
