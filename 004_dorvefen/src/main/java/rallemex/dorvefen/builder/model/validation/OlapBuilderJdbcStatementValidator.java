/*
 * Checks SQL statement tables on a JDBC connection. The statement must not be blank, and when the
 * schema enables incremental load, a non-empty incremental statement must contain a "?" parameter
 * marker. Any other table type is rejected with a programming exception.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcStatementDataTable;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;

public class OlapBuilderJdbcStatementValidator extends OlapBuilderJdbcDataTableValidator{
	@Override
	protected boolean checkTable(OlapBuilderValidationContext context, OlapBuilderJdbcConnection connection, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable){
		if(dataTable instanceof OlapBuilderJdbcStatementDataTable){
			OlapBuilderJdbcStatementDataTable table = (OlapBuilderJdbcStatementDataTable)dataTable;
			
			// A blank statement records an error and returns false at once, so the incremental
			// check is not reached.
			if(table.getSql() == null || table.getSql().trim().isEmpty()){
				context.addError(OlapBuilderJdbcStatementDataTable.SQL_STATEMENT,OlapBuilderErrorCode.EMPTY_SQL_STATEMENT, dataTable.getName());
				return false;
			}
			IOlapBuilderSchemaDef schemaDef = context.getSchemaDef();
			if(schemaDef != null && schemaDef.activateIncrementalLoad()){
				String sql = table.getSqlIncremental();
				// An empty incremental statement is allowed. For example, "SELECT * FROM t WHERE
				// id > ?" passes, while the same text without "?" is reported.
				if(CdStringUtils.isNotEmpty(sql) && !sql.contains("?")){
					context.addError(OlapBuilderJdbcStatementDataTable.SQL_INCREMENTAL_STATEMENT,OlapBuilderErrorCode.INCREMENTAL_SQL_MISSING_PARAM, dataTable.getName());
				}
			}
			
			return true;
		}
		// Only statement tables are accepted; any other table class ends here with the class named
		// in the message.
		throw new CdProgrammingException("invalid validator for class [" + dataTable.getClass() + "]");
	}
}
