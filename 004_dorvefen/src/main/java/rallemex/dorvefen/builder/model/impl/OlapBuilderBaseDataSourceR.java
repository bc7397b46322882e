package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.datasource.empty.OlapBuilderEmptyConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldMeta;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportFieldType;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryMeta;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.Collections;
import java.util.List;

/**
 * The reporting data source running an R script on the result of a MDX query (one shared instance,
 * offered by the schemas with R reporting active); it has no table.
 */
public class OlapBuilderBaseDataSourceR extends OlapBuilderBaseDataSource<OlapBuilderEmptyConnection>
{
	/**
	 * These are the MDX field and the R script field. R_QUERY below is built from both, plus the
	 * shared axis and header fields.
	 */
	public static final OlapReportFieldMeta MDX = new OlapReportFieldMeta( "mdx", "MDX", OlapReportFieldType.MDX_STATEMENT, false, true );

	public static final OlapReportFieldMeta R_SCRIPT = new OlapReportFieldMeta( "rScript", "R Script", OlapReportFieldType.R_SCRIPT, true, true );

	public static final OlapReportQueryMeta R_QUERY = new OlapReportQueryMeta( "r", "R", MDX, R_SCRIPT, OlapReportFieldMeta.AXIS_COLUMNS, OlapReportFieldMeta.AXIS_MDX_BUILDER,
		OlapReportFieldMeta.HEADER_MDX_BUILDER );

	/**
	 * The single shared instance; the constructor is private.
	 */
	public static final OlapBuilderBaseDataSourceR INSTANCE = new OlapBuilderBaseDataSourceR();

	private OlapBuilderBaseDataSourceR()
	{
		super( "R", "R script on a MDX result", OlapBuilderDataSourceVisibility.REPORTING, false, false );
	}

	@Override
	public boolean isR()
	{
		return true;
	}

	/**
	 * Each call gives a new empty connection. The context and forceRefresh are not used, since
	 * this source has nothing to load.
	 */
	@Override
	public OlapBuilderEmptyConnection createConnection( OlapRuntimeContext context, boolean forceRefresh )
	{
		return new OlapBuilderEmptyConnection( this );
	}

	@Override
	protected String getReportDataSourceType()
	{
		return "R";
	}

	@Override
	protected String getReportDataSourceTypeCaption()
	{
		return "R";
	}

	/**
	 * A new meta object is built on each call.
	 */
	@Override
	public OlapReportDataSourceMeta getReportDataSourceMeta()
	{
		return new OlapReportDataSourceMeta( getReportDataSourceType(), getReportDataSourceTypeCaption(), R_QUERY );
	}

	/**
	 * This source has no tables to discover or create.
	 */
	@Override
	public boolean isDiscoverTablesSupported()
	{
		return false;
	}

	@Override
	public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
	{
		return Collections.emptyList();
	}
}
