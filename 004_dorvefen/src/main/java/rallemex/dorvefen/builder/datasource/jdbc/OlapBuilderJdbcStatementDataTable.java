package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderJdbcStatementValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.validation.OlapValidator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * A table defined by a SQL statement; with incremental load, the incremental statement gets the
 * marker of the last load as its (single) parameter.
 */
@XmlRootElement( name = "jdbcStatementDataTable" )
public class OlapBuilderJdbcStatementDataTable extends OlapBuilderBaseJdbcDataTable
{
	/**
	 * The property name matches the XML element name of the field it stands for.
	 */
	public static final CdProperty SQL_STATEMENT = new CdReadWriteProperty( OlapBuilderJdbcStatementDataTable.class, "sql" );

	/**
	 * The property name matches the XML element name of the incremental statement.
	 */
	public static final CdProperty SQL_INCREMENTAL_STATEMENT = new CdReadWriteProperty( OlapBuilderJdbcStatementDataTable.class, "sqlIncremental" );

	@XmlElement( name = "sql" )
	private String sql;

	@XmlElement( name = "sqlIncremental" )
	@Nullable
	private String sqlIncremental;

	public OlapBuilderJdbcStatementDataTable()
	{
	}

	public OlapBuilderJdbcStatementDataTable( int fetchSize )
	{
		super( fetchSize );
	}

	public OlapBuilderJdbcStatementDataTable( String name, String sql, int fetchSize )
	{
		super( name, fetchSize );
		this.sql = sql;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql( String sql )
	{
		this.sql = sql;
	}

	@Nullable
	public String getSqlIncremental()
	{
		return sqlIncremental;
	}

	public void setSqlIncremental( @Nullable String sqlIncremental )
	{
		this.sqlIncremental = sqlIncremental;
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		return "JDBC Statement";
	}

	@Override
	protected PreparedStatement createStatement( OlapBuilderContext context, OlapBuilderJdbcConnection connection ) throws SQLException
	{
		// The marker is asked for only when an incremental statement is set and the load is
		// incremental; a null marker falls back to the full statement.
		Comparable marker = CdStringUtils.isNotEmpty( sqlIncremental ) && context.isIncrLoad() ? context.getIncrementalLoadMarker( this ) : null;

		// The full statement gets no parameter bound.
		if ( marker == null )
			return connection.createStatement( sql, getFetchSize() );

		PreparedStatement statement = connection.createStatement( sqlIncremental, getFetchSize() );
		// Only parameter 1 is bound, so the incremental statement takes a single "?" for the
		// marker.
		statement.setObject( 1, toSqlValue( marker ) );
		return statement;
	}

	/**
	 * JDBC setObject has no mapping for Joda types, so they become java.sql values through
	 * toDate(), which uses the default time zone. Any other value, null included, passes through
	 * unchanged.
	 */
	protected static Object toSqlValue( Object value )
	{
		if ( value instanceof LocalDateTime dateTime )
			return new Timestamp( dateTime.toDate().getTime() );

		if ( value instanceof LocalDate date )
			return new java.sql.Date( date.toDate().getTime() );

		return value;
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns( OlapRuntimeContext context, OlapBuilderJdbcConnection connection, OlapBuilderErrorManager errorManager ) throws Exception
	{
		try
		{
			// Columns are discovered from the full statement only; the incremental statement is
			// not run here.
			return discoverColumnsOnQuery( connection.createStatement( sql, getFetchSize() ), new ArrayList<>() );
		}
		finally
		{
			// The data source's hook runs even when discovery throws.
			connection.getDataSource().afterDiscoverColumns( connection );
		}
	}

	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator()
	{
		// A new validator is built on every call.
		return new OlapBuilderJdbcStatementValidator();
	}
}
