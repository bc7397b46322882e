package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAttribute;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * A table read from a JDBC data source with a SQL statement; the columns of the table are the ones
 * of the result set, in the same order.
 */
public abstract class OlapBuilderBaseJdbcDataTable extends OlapBuilderBaseDataTable<OlapBuilderJdbcConnection>
{
	/**
	 * The number of rows the driver fetches per round trip, passed to createStatement; 1000 unless
	 * set.
	 */
	@XmlAttribute
	private int fetchSize = 1000;

	protected OlapBuilderBaseJdbcDataTable()
	{
	}

	protected OlapBuilderBaseJdbcDataTable( int fetchSize )
	{
		this.fetchSize = fetchSize;
	}

	protected OlapBuilderBaseJdbcDataTable( String name, int fetchSize )
	{
		super( name );
		this.fetchSize = fetchSize;
	}

	public int getFetchSize()
	{
		return fetchSize;
	}

	public void setFetchSize( int fetchSize )
	{
		this.fetchSize = fetchSize;
	}

	/**
	 * The column for a column of a result set (or of the meta data of a table).
	 */
	public static OlapBuilderDataColumn createDataTableColumn( String tableName, String columnName, int columnType, @Nullable String columnTypeName, int columnSize, int decimalDigits )
	{
		// A null type name is stored as an empty string.
		return new OlapBuilderDataColumn( toInputType( columnType, columnSize, decimalDigits ), columnTypeName == null ? "" : columnTypeName, columnName );
	}

	/**
	 * DECIMAL and NUMERIC without decimals map to the smallest integer type that holds any value
	 * of that precision. Up to 9 digits always fits an int, and up to 18 digits always fits a
	 * long. NUMERIC(10,0) gives LONG, while NUMERIC(19,0), NUMERIC(10,2) and an unknown size (0 or
	 * less) give DOUBLE. TIME maps to DATETIME, and any other code maps to DB_TYPE_UNSUPPORTED.
	 */
	public static OlapBuilderInputType toInputType( int sqlType, int size, int decimalDigits )
	{
		switch ( sqlType )
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return OlapBuilderInputType.STRING;

			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return OlapBuilderInputType.INTEGER;

			case Types.BIGINT:
				return OlapBuilderInputType.LONG;

			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return OlapBuilderInputType.DOUBLE;

			case Types.DECIMAL:
			case Types.NUMERIC:
				if ( decimalDigits == 0 && size > 0 && size <= 9 )
					return OlapBuilderInputType.INTEGER;
				if ( decimalDigits == 0 && size > 0 && size <= 18 )
					return OlapBuilderInputType.LONG;
				return OlapBuilderInputType.DOUBLE;

			case Types.BIT:
			case Types.BOOLEAN:
				return OlapBuilderInputType.BOOLEAN;

			case Types.DATE:
				return OlapBuilderInputType.DATE;

			case Types.TIME:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return OlapBuilderInputType.DATETIME;

			default:
				return OlapBuilderInputType.DB_TYPE_UNSUPPORTED;
		}
	}

	/**
	 * The statement giving the rows of the table.
	 */
	protected abstract PreparedStatement createStatement( OlapBuilderContext context, OlapBuilderJdbcConnection connection ) throws SQLException;

	/**
	 * The columns of the result set of a statement (run for at most one row).
	 */
	protected List<? extends IOlapBuilderDataColumnDef> discoverColumnsOnQuery( PreparedStatement statement, List<IOlapBuilderDataColumnDef> columns ) throws SQLException
	{
		ResultSet rs = null;
		try
		{
			// Only the result set meta data is needed, so at most one row is fetched. The
			// statement and result set are closed in finally even on failure, so the caller cannot
			// reuse the statement.
			statement.setMaxRows( 1 );
			rs = statement.executeQuery();
			// The given list is filled in place and returned.
			OlapBuilderJdbcDataSource.addColumnsFromQueryMeta( columns, rs.getMetaData(), getName() );
			return columns;
		}
		finally
		{
			CdJdbcUtils.closeQuietly( rs );
			CdJdbcUtils.closeQuietly( statement );
		}
	}

	/**
	 * A value of a result set as the Java native value of the column type.
	 */
	@Nullable
	protected static Comparable toNativeValue( IOlapBuilderDataColumnDef column, @Nullable Object value )
	{
		if ( value == null )
			return null;

		// JDBC temporal values become Joda local types built from their epoch milliseconds. A TIME
		// becomes a date-time, matching DATETIME in toInputType.
		if ( value instanceof Timestamp timestamp )
			value = new LocalDateTime( timestamp.getTime() );
		else if ( value instanceof java.sql.Date date )
			value = new LocalDate( date.getTime() );
		else if ( value instanceof java.sql.Time time )
			value = new LocalDateTime( time.getTime() );

		OlapBuilderInputType type = column.getType();

		// For types with no conversion, the value is kept when it is Comparable and replaced by
		// its string form otherwise, so rows only ever hold Comparable values.
		if ( type == OlapBuilderInputType.DB_TYPE_UNSUPPORTED || type == OlapBuilderInputType.DB_TYPE_UNKNOWN )
			return value instanceof Comparable comparable ? comparable : value.toString();

		return type.toJavaNativeValue( column.getName(), value );
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderJdbcConnection> doCreateFullTableRowReader( OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount )
	{
		return new JdbcRowReader( context, connectionPool, maxRowCount, this );
	}

	/**
	 * Reads the rows of the result set; each row keeps its own values (rows are safe).
	 */
	protected static class JdbcRowReader extends OlapBuilderAbstractTableRowReader<IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>, OlapBuilderJdbcConnection>
	{
		private final OlapBuilderBaseJdbcDataTable jdbcTable;

		@Nullable
		private PreparedStatement statement;

		@Nullable
		private ResultSet rs;

		private List<IOlapBuilderDataColumnDef> columns;

		protected JdbcRowReader( OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderBaseJdbcDataTable table )
		{
			super( context, connectionPool, maxRowCount, table, table.getName() );
			this.jdbcTable = table;
		}

		@Override
		public void doInit()
		{
			initConnection();

			columns = jdbcTable.getAllColumns();

			try
			{
				statement = jdbcTable.createStatement( context, connection );

				// A maxRowCount of 0 or less means no limit.
				if ( maxRowCount > 0 )
					statement.setMaxRows( maxRowCount );

				rs = statement.executeQuery();
			}
			catch ( SQLException ex )
			{
				// SQL errors are rethrown as builder errors carrying the table name and the driver
				// message.
				throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, jdbcTable.getName(), ex.getMessage() );
			}
		}

		@Override
		public boolean isRowSafe()
		{
			return true;
		}

		@Override
		@Nullable
		public IOlapBuilderTableRow doNextRow()
		{
			try
			{
				// A missing result set reads as the end of the rows.
				if ( rs == null || !rs.next() )
					return null;

				// A new array for every row; later rows never overwrite earlier ones, which is why
				// isRowSafe returns true.
				Comparable[] values = new Comparable[columns.size()];

				for ( IOlapBuilderDataColumnDef column : columns )
					values[column.getIndex()] = toNativeValue( column, rs.getObject( column.getIndex() + 1 ) );

				return column -> values[column.getIndex()];
			}
			catch ( SQLException ex )
			{
				throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, jdbcTable.getName(), ex.getMessage() );
			}
		}

		@Override
		public void done()
		{
			// The result set is closed before its statement, and both are closed before the base
			// class cleanup.
			CdJdbcUtils.closeQuietly( rs );
			CdJdbcUtils.closeQuietly( statement );
			super.done();
		}
	}
}
