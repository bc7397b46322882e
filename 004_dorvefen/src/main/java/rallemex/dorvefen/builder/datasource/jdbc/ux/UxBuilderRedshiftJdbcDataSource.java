package rallemex.dorvefen.builder.datasource.jdbc.ux;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;

import java.util.List;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

/**
 * JDBC data source edited in the builder UX with the form of its driver type (AWS_REDSHIFT).
 */
@XmlRootElement( name = "jdbcDSredshift" )
public class UxBuilderRedshiftJdbcDataSource extends OlapBuilderJdbcDataSource
{
	public UxBuilderRedshiftJdbcDataSource()
	{
		// The no-argument constructor is the one JAXB uses, and it fixes the driver type to
		// AWS_REDSHIFT.
		super( OlapBuilderDriverType.AWS_REDSHIFT );
	}

	public UxBuilderRedshiftJdbcDataSource( OlapBuilderJdbcDataSource dataSource )
	{
		// Builds from an existing data source with the driver type set to AWS_REDSHIFT.
		super( dataSource, OlapBuilderDriverType.AWS_REDSHIFT );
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
		// An empty instance of this class, so it stays in its UX edition.
		return new UxBuilderRedshiftJdbcDataSource();
	}

	@Override
	public OlapBuilderJdbcDataSource toUxEdition()
	{
		// A new UX instance is built on every call, even when this one already is one.
		return new UxBuilderRedshiftJdbcDataSource( this );
	}

	/**
	 * Back to a plain JDBC data source of the same driver type.
	 */
	@Override
	public OlapBuilderJdbcDataSource fromUxEdition()
	{
		return new OlapBuilderJdbcDataSource( this, OlapBuilderDriverType.AWS_REDSHIFT );
	}
}
