package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJdbcUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderJdbcUnionDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.validation.OlapValidator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The union of the rows of a SQL statement run once per value given by the partitions statement;
 * the statement has one parameter (?), the value.
 */
@XmlRootElement( name = "jdbcUnionDataTable" )
public class OlapBuilderJdbcUnionDataTable extends OlapBuilderJdbcStatementDataTable
{
	/**
	 * The property name matches the XML element name of the partitions statement.
	 */
	public static final CdProperty PARTITIONS_SQL = new CdReadWriteProperty( OlapBuilderJdbcUnionDataTable.class, "partitionsSql" );

	@XmlElement( name = "partitionsSql" )
	private String partitionsSql;

	public OlapBuilderJdbcUnionDataTable()
	{
	}

	public OlapBuilderJdbcUnionDataTable( int fetchSize )
	{
		super( fetchSize );
	}

	public String getPartitionsSql()
	{
		return partitionsSql;
	}

	public void setPartitionsSql( String partitionsSql )
	{
		this.partitionsSql = partitionsSql;
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		return "JDBC Union Statement";
	}

	/**
	 * The values the statement is run for (first column of the partitions statement).
	 */
	public List<Object> readPartitionValues( OlapBuilderJdbcConnection connection ) throws SQLException
	{
		List<Object> values = new ArrayList<>();
		// No parameter is bound, so the partitions statement must not contain "?".
		PreparedStatement statement = connection.createStatement( partitionsSql, getFetchSize() );
		ResultSet rs = null;
		try
		{
			rs = statement.executeQuery();
			// Duplicate and null values are kept, and each row later yields one branch of the
			// union.
			while ( rs.next() )
				values.add( rs.getObject( 1 ) );
		}
		finally
		{
			// The result set is closed before its statement, and both are closed even if the query
			// throws.
			CdJdbcUtils.closeQuietly( rs );
			CdJdbcUtils.closeQuietly( statement );
		}
		return values;
	}

	/**
	 * One statement: the UNION ALL of the statement for each value.
	 */
	@Override
	protected PreparedStatement createStatement( OlapBuilderContext context, OlapBuilderJdbcConnection connection ) throws SQLException
	{
		// The partitions statement runs again on every call, so the branches follow its current
		// rows.
		List<Object> values = readPartitionValues( connection );

		if ( values.isEmpty() )
		{
			// With no values, the statement is wrapped so that it yields its columns but no rows.
			// Its single "?" still needs a value, so it is bound to NULL.
			PreparedStatement empty = connection.createStatement( "SELECT * FROM ( " + getSql() + " ) T WHERE 1 = 0", getFetchSize() );
			empty.setNull( 1, Types.NULL );
			return empty;
		}

		StringBuilder union = new StringBuilder();

		// With three values and statement S, this gives "( S ) UNION ALL ( S ) UNION ALL ( S )".
		for ( int ii = 0; ii < values.size(); ii++ )
			union.append( ii == 0 ? "" : " UNION ALL " ).append( "( " ).append( getSql() ).append( " )" );

		PreparedStatement statement = connection.createStatement( union.toString(), getFetchSize() );

		// Value ii binds parameter ii + 1, which lands in branch ii only when the statement holds
		// exactly one "?".
		for ( int ii = 0; ii < values.size(); ii++ )
			statement.setObject( ii + 1, values.get( ii ) );

		return statement;
	}

	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator()
	{
		return new OlapBuilderJdbcUnionDataTableValidator();
	}
}
