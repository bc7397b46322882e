package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Oracle: without schema, the tables of the user's schema are listed.
 */
public class OlapBuilderJdbcOracleTypedDatasource extends OlapBuilderJdbcTypedDatasource
{
	@Nullable
	private final String user;

	public OlapBuilderJdbcOracleTypedDatasource( OlapBuilderDriverType driverType, String dbName, @Nullable String user, String schemaName )
	{
		super( driverType, dbName, schemaName );
		// An empty user becomes null, so it is never used as a schema.
		this.user = emptyAsNull( user );
	}

	@Override
	protected Set<String> getSystemSchemas()
	{
		return Set.of( "SYS", "SYSTEM", "OUTLN", "DBSNMP", "XDB", "CTXSYS", "MDSYS", "ORDSYS", "WMSYS", "OLAPSYS", "EXFSYS", "APEX_PUBLIC_USER", "APPQOSSYS", "AUDSYS", "GSMADMIN_INTERNAL", "LBACSYS", "OJVMSYS", "ORDDATA", "DVSYS" );
	}

	@Override
	public ResultSet getDbTables( DatabaseMetaData metaData, @Nullable String tableNamePattern ) throws SQLException
	{
		// An explicit schema comes first. Otherwise the user name is upper-cased, since Oracle
		// stores unquoted names in upper case. With neither, tables of all schemas are listed.
		String schema = schemaName != null ? schemaName : ( user != null ? user.toUpperCase( Locale.ROOT ) : null );

		// The catalog is always null here, and synonyms are listed along with tables and views.
		return metaData.getTables( null, schema, tableNamePattern == null ? "%" : tableNamePattern, new String[] { "TABLE", "VIEW", "SYNONYM" } );
	}
}
