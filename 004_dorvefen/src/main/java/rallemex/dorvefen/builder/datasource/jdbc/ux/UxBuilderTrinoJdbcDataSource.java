package rallemex.dorvefen.builder.datasource.jdbc.ux;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;

import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * JDBC data source edited in the builder UX with the form of its driver type (TRINO).
 */
@XmlRootElement( name = "jdbcDStrino" )
public class UxBuilderTrinoJdbcDataSource extends OlapBuilderJdbcDataSource
{
	/**
	 * Creates an empty data source edited with the Trino form.
	 */
	public UxBuilderTrinoJdbcDataSource()
	{
		super( OlapBuilderDriverType.TRINO );
	}

	/**
	 * The driver type is given here and is not taken from dataSource.
	 */
	public UxBuilderTrinoJdbcDataSource( OlapBuilderJdbcDataSource dataSource )
	{
		super( dataSource, OlapBuilderDriverType.TRINO );
	}

	@Override
	@Nullable
	protected List<UxBuilderDataSourceType> createUxTypes()
	{
		return null;
	}

	@Override
	protected OlapBuilderBaseDataSource createEmptyDataSource()
	{
		return new UxBuilderTrinoJdbcDataSource();
	}

	@Override
	public OlapBuilderJdbcDataSource toUxEdition()
	{
		return new UxBuilderTrinoJdbcDataSource( this );
	}

	/**
	 * Back to a plain JDBC data source of the same driver type.
	 */
	@Override
	public OlapBuilderJdbcDataSource fromUxEdition()
	{
		return new OlapBuilderJdbcDataSource( this, OlapBuilderDriverType.TRINO );
	}
}
