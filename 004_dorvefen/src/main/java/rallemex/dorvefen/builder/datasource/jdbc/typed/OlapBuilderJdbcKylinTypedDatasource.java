package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * Apache Kylin.
 */
public class OlapBuilderJdbcKylinTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcKylinTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// A single upper-case entry, compared with the upper-cased schema name.
		return Set.of( "METADATA" );
	}
}
