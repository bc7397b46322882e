package rallemex.dorvefen.builder.datasource.jdbc.ux;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;

import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * JDBC data source edited in the builder UX with the form of its driver type (SYBASE_JTDS).
 */
@XmlRootElement( name = "jdbcDSsybase" )
public class UxBuilderSybaseJdbcDataSource extends OlapBuilderJdbcDataSource
{
	/**
	 * Creates an empty data source edited with the Sybase form.
	 */
	public UxBuilderSybaseJdbcDataSource()
	{
		super( OlapBuilderDriverType.SYBASE_JTDS );
	}

	/**
	 * The driver type is given here and is not taken from dataSource.
	 */
	public UxBuilderSybaseJdbcDataSource( OlapBuilderJdbcDataSource dataSource )
	{
		super( dataSource, OlapBuilderDriverType.SYBASE_JTDS );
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
		return new UxBuilderSybaseJdbcDataSource();
	}

	@Override
	public OlapBuilderJdbcDataSource toUxEdition()
	{
		return new UxBuilderSybaseJdbcDataSource( this );
	}

	/**
	 * Back to a plain JDBC data source of the same driver type.
	 */
	@Override
	public OlapBuilderJdbcDataSource fromUxEdition()
	{
		return new OlapBuilderJdbcDataSource( this, OlapBuilderDriverType.SYBASE_JTDS );
	}
}
