package rallemex.dorvefen.builder.datasource.jdbc.typed;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The SQL dialect of a JDBC data source: how its tables and columns are listed and named, which
 * schemas are the system ones, the fetch size and the connection parameters it needs.
 */
public abstract class OlapBuilderJdbcTypedDatasource
{
	/**
	 * Rows per fetch unless a dialect overrides getDefaultFetchSize.
	 */
	public static final int DEFAULT_FETCH_SIZE = 1000;

	protected final OlapBuilderDriverType driverType;

	@Nullable
	protected final String dbName;

	@Nullable
	protected final String schemaName;

	protected OlapBuilderJdbcTypedDatasource( OlapBuilderDriverType driverType, @Nullable String dbName, @Nullable String schemaName )
	{
		this.driverType = driverType;
		// dbName is kept as given, empty included, while an empty schemaName becomes null, meaning
		// the source is not bound to a schema.
		this.dbName = dbName;
		this.schemaName = emptyAsNull( schemaName );
	}

	@Nullable
	protected static String emptyAsNull( @Nullable String value )
	{
		// Both null and "" give null, but a blank such as " " is kept.
		return value == null || value.isEmpty() ? null : value;
	}

	public int getDefaultFetchSize()
	{
		return DEFAULT_FETCH_SIZE;
	}

	/**
	 * The schemas of the database itself (upper case), left out when the tables are discovered.
	 */
	protected Set<String> getSystemSchemas()
	{
		// Entries must be upper case, since isSchemaAccepted upper-cases the name before the
		// lookup.
		return Collections.emptySet();
	}

	public boolean isSchemaAccepted( @Nullable String tableSchema )
	{
		// A null schema is always accepted. Locale.ROOT keeps the upper-casing free of locale
		// rules such as the Turkish dotted i.
		return tableSchema == null || !getSystemSchemas().contains( tableSchema.toUpperCase( Locale.ROOT ) );
	}

	/**
	 * The catalog the tables are listed from (null: all).
	 */
	@Nullable
	protected String getCatalogForMeta()
	{
		return null;
	}

	public ResultSet getDbTables( DatabaseMetaData metaData, @Nullable String tableNamePattern ) throws SQLException
	{
		// A null pattern lists every table ("%").
		return metaData.getTables( getCatalogForMeta(), schemaName, tableNamePattern == null ? "%" : tableNamePattern, new String[] { "TABLE", "VIEW" } );
	}

	/**
	 * The columns of a table named as returned by getTableNameForCreateTable ([schema.]table).
	 */
	public ResultSet getDbColumns( DatabaseMetaData metaData, String tableName ) throws SQLException
	{
		// The split is at the last dot, so "a.b.c" gives schema "a.b" and table "c"; without a dot
		// the bound schema is used.
		int dot = tableName.lastIndexOf( '.' );

		String schema = dot == -1 ? schemaName : tableName.substring( 0, dot );
		String table = dot == -1 ? tableName : tableName.substring( dot + 1 );

		return metaData.getColumns( getCatalogForMeta(), schema, table, "%" );
	}

	/**
	 * The name of a discovered table: qualified by its schema unless the data source is bound to a
	 * schema.
	 */
	public String getTableNameForCreateTable( DatabaseMetaData metaData, @Nullable String tableCatalog, @Nullable String tableSchema, String tableName ) throws SQLException
	{
		// A table with no schema, or in the bound schema, stays unqualified so that getDbColumns
		// resolves it back to that schema. With schemaName "s", table "t" in "x" becomes "x.t".
		if ( tableSchema == null || tableSchema.isEmpty() || tableSchema.equals( schemaName ) )
			return tableName;

		return tableSchema + "." + tableName;
	}

	/**
	 * The name quoted for a SQL statement, each part of a dotted name being quoted on its own.
	 */
	public String getEntityNameForSqlStatement( DatabaseMetaData meta, String name, boolean isTable ) throws SQLException
	{
		String quote = getIdentifierQuote( meta );

		// Without a driver quote, or when the name already starts with it, the name is returned
		// unchanged.
		if ( quote.isEmpty() || name.startsWith( quote ) )
			return name;

		// Only table names are split at dots: "s.t" with quote " gives "s"."t", while a column
		// name is quoted whole.
		String[] parts = isTable ? name.split( "\\." ) : new String[] { name };
		StringBuilder sb = new StringBuilder();

		for ( String part : parts )
			sb.append( sb.length() == 0 ? "" : "." ).append( quote ).append( part ).append( quote );

		return sb.toString();
	}

	protected String getIdentifierQuote( DatabaseMetaData meta ) throws SQLException
	{
		String quote = meta.getIdentifierQuoteString();
		// JDBC returns a space when quoting is not supported; trimming turns it into "", which
		// disables quoting.
		return quote == null ? "" : quote.trim();
	}

	/**
	 * Called once the columns of a table are discovered (e.g. to reset the connection).
	 */
	public void afterDiscoverColumns( OlapBuilderJdbcConnection openedConnection )
	{
	}

	/**
	 * False when the columns must be discovered by running a query (the meta data of the driver
	 * being unreliable).
	 */
	public boolean isDiscoverColumnOnMetaSupported()
	{
		return true;
	}

	public boolean supportsAutoCommit()
	{
		return true;
	}

	/**
	 * Connection parameters required by the dialect (added to the ones of the data source).
	 */
	public void overrideParams( Properties params )
	{
	}
}
