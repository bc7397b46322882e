package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;

/**
 * Licence check of the data sources used by a schema.
 */
public abstract class OlapBuilderDataSourceHelper
{
	/**
	 * Throws DATASOURCE_NOT_LICENSED, with the data source name and class simple name, when not
	 * all data sources are licensed; otherwise it does nothing.
	 */
	public static void assertUsage( boolean allDataSourcesLicensed, Class<?> dataSourceClass, String dataSourceName )
	{
		if ( !allDataSourcesLicensed )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.DATASOURCE_NOT_LICENSED, dataSourceName, dataSourceClass.getSimpleName() );
	}
}
