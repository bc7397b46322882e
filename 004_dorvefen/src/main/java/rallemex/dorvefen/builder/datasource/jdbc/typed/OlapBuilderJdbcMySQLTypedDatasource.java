package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.util.Set;

/**
 * MySQL / MariaDB (and the default dialect).
 */
public class OlapBuilderJdbcMySQLTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	public OlapBuilderJdbcMySQLTypedDatasource( OlapBuilderDriverType driverType, String dbName, String schemaName )
	{
		super( driverType, dbName, schemaName );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		// Entries are upper case, so a schema reported as "mysql" is also left out.
		return Set.of( "INFORMATION_SCHEMA", "PERFORMANCE_SCHEMA", "MYSQL", "SYS" );
	}

	/**
	 * MySQL lists its databases as catalogs.
	 */
	@Override
	protected String getCatalogForMeta()
	{
		// An empty dbName becomes null, so the tables of every catalog are listed.
		return emptyAsNull( dbName );
	}

	/**
	 * Tables are always named without their schema, whatever schema the driver reports.
	 */
	@Override
	public String getTableNameForCreateTable( java.sql.DatabaseMetaData metaData, String tableCatalog, String tableSchema, String tableName )
	{
		return tableName;
	}
}
