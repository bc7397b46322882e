package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderNonEmptyDataTableValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;

/**
 * Checks BigQuery statement tables: the statement is mandatory and, with incremental load on, a
 * non-empty incremental statement needs its "?" placeholder.
 */
public class OlapBuilderBigQueryStatementDataTableValidator
        extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderGoogleBigqueryConnection, IOlapBuilderDataSource<OlapBuilderGoogleBigqueryConnection>> {

    /**
     * Only a missing statement makes the table fail; a missing "?" is reported but the table still
     * passes.
     */
    @Override
    protected boolean checkTable(OlapBuilderValidationContext context, OlapBuilderGoogleBigqueryConnection connection,
            IOlapBuilderDataTableDef<OlapBuilderGoogleBigqueryConnection> dataTable) {
        if (dataTable instanceof OlapBuilderGoogleBigqueryStatementDataTable table) {
            // A statement of only whitespace is rejected like an empty one.
            if (CdStringUtils.isEmpty(table.statement) || table.statement.trim().isEmpty()) {
                context.addError(OlapBuilderGoogleBigqueryStatementDataTable.STATEMENT, OlapBuilderErrorCode.EMPTY_SQL_STATEMENT, dataTable.getName());
                return false;
            }
            IOlapBuilderSchemaDef schemaDef = context.getSchemaDef();
            // The placeholder is checked only with a schema whose incremental load is on.
            if (schemaDef != null && schemaDef.activateIncrementalLoad()) {
                // An empty incremental statement is not checked.
                if (CdStringUtils.isNotEmpty(table.statementIncremental) && !table.statementIncremental.contains("?")) {
                    context.addError(OlapBuilderGoogleBigqueryStatementDataTable.STATEMENT_INCREMENTAL, OlapBuilderErrorCode.INCREMENTAL_SQL_MISSING_PARAM, dataTable.getName());
                }
            }
            return true;
        }
        // Any other table type reaching this validator is a programming error.
        throw new CdProgrammingException("invalid validator for class [" + dataTable.getClass() + "]");
    }
}
