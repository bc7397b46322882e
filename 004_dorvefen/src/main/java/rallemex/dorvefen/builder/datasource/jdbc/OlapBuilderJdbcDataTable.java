package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderJdbcDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.validation.OlapValidator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A table (or view) of the database: all its columns (SELECT *).
 */
@XmlRootElement( name = "jdbcDataTable" )
public class OlapBuilderJdbcDataTable extends OlapBuilderBaseJdbcDataTable
{
	public OlapBuilderJdbcDataTable()
	{
	}

	public OlapBuilderJdbcDataTable( String tableName, int fetchSize )
	{
		super( tableName, fetchSize );
	}

	@Override
	public String getInternalFriendlyTypeName()
	{
		return "JDBC Table";
	}

	@Override
	protected PreparedStatement createStatement( OlapBuilderContext context, OlapBuilderJdbcConnection connection ) throws SQLException
	{
		// The table name is concatenated into the SQL text, since JDBC parameters cannot stand for
		// a table name. getTableNameForSqlStatement gives the form used in the statement.
		return connection.createStatement( "SELECT * FROM " + connection.getTableNameForSqlStatement( getName() ), getFetchSize() );
	}

	@Override
	protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns( OlapRuntimeContext context, OlapBuilderJdbcConnection connection, OlapBuilderErrorManager errorManager ) throws Exception
	{
		// Columns come from the data source's discovery for this table name rather than from
		// running the SELECT.
		return connection.getDataSource().discoverColumnForTable( getName(), connection );
	}

	@Override
	public OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataSource<OlapBuilderJdbcConnection>, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection>> getValidator()
	{
		return new OlapBuilderJdbcDataTableValidator();
	}
}
