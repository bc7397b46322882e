package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;

/**
 * Checks a table of a JDBC data source (exists in the database, valid columns).
 */
public class OlapBuilderJdbcDataTableValidator
        extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderJdbcConnection, IOlapBuilderDataSource<OlapBuilderJdbcConnection>> {
}
