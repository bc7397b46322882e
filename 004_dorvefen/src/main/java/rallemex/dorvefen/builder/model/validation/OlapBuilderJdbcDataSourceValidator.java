/*
 * Adds JDBC-specific checks to the base data source checks: driver type, server name, database
 * name or Trino catalog and schema, URL parameters and string-to-date patterns. Which name fields
 * are required depends on the driver type.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderDriverType;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

public class OlapBuilderJdbcDataSourceValidator extends OlapBuilderBaseDataSourceValidator{
	@Override
	protected void doValidateFields(OlapBuilderValidationContext context, IOlapBuilderDataSource dataSource){
		super.doValidateFields(context, dataSource);
		
		OlapBuilderJdbcDataSource myDataSource = (OlapBuilderJdbcDataSource)dataSource;
		
		validateNotNullField(context, OlapBuilderJdbcDataSource.DRIVER_TYPE, myDataSource.getDriverType());
		
		// Every driver type except this one needs a server name, including a null driver type,
		// which is also reported above.
		if(myDataSource.getDriverType() != OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL){
			validateNotBlankField(context, OlapBuilderJdbcDataSource.SERVER_NAME, myDataSource.getServerName());
		}
		// Trino takes a catalog and a schema in place of a database name.
		if(myDataSource.getDriverType() != OlapBuilderDriverType.TRINO){
			validateNotBlankField(context, OlapBuilderJdbcDataSource.DB_NAME, myDataSource.getDbName());
		}
		else{
			validateNotBlankField(context, OlapBuilderJdbcDataSource.CATALOG_NAME, myDataSource.getCatalog());
			validateNotBlankField(context, OlapBuilderJdbcDataSource.SCHEMA_NAME, myDataSource.getSchemaName());
		}
		
		String urlParams = myDataSource.getUrlParams();
		if(CdStringUtils.isNotEmpty(urlParams)){
			try{
				Properties params = new Properties();
				// URL parameters are read as properties text, one key=value per line, and a read
				// failure is reported against the URL parameters field.
				params.load(new StringReader(urlParams));
			}catch(IOException ex){
				context.addError(OlapBuilderJdbcDataSource.URL_PARAMS, OlapBuilderErrorCode.JDBC_INVALID_PARAMS, myDataSource.getDbName(), ex.getMessage());
			}
		}
		
		String stringToDateConverter = myDataSource.getStringDateConverter();
		if(CdStringUtils.isNotEmpty(stringToDateConverter)){
			try{
				// Patterns are separated by "_&_", and "epoch" in any case is skipped; every other
				// part must build a SimpleDateFormat. For example, "yyyy-MM-dd_&_epoch" checks one
				// pattern. The first invalid pattern ends the loop, so only its message is
				// reported.
				String[] converters = stringToDateConverter.split("_&_");
				Arrays.stream(converters).forEach( s -> {
					if(!"epoch".equalsIgnoreCase(s)){
						new SimpleDateFormat(s);
					}
				});
			}
			catch(Exception ex){
				context.addError(OlapBuilderJdbcDataSource.DATE_FORMAT, OlapBuilderErrorCode.JDBC_INVALID_PARAMS, myDataSource.getDbName(), ex.getMessage());
			}
		}
		
	}
}
