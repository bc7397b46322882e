/*
 * Validates a map-reduce data table by requiring a non-blank map-reduce command field, then
 * running the inherited prototype-table checks.
 */
package rallemex.dorvefen.builder.mongodb.datatable.mapreduce;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTableWithPrototypeValidator;

public class OlapBuilderMongoDbMapReduceDataTableValidator extends OlapBuilderMongoDbDataTableWithPrototypeValidator {
	@Override
	protected void doValidate(final OlapBuilderValidationContext context,
	                          final IOlapBuilderDataSource<OlapBuilderMongoDbConnection> dataSource,
	                          final IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> dataTable) {
		// The cast assumes the framework passes only map-reduce tables to this validator; any
		// other table type throws ClassCastException here.
		final OlapBuilderMongoDbMapReduceDataTable table = (OlapBuilderMongoDbMapReduceDataTable) dataTable;
		// The blank check runs first and is reported under the MAP_REDUCE field name, then the
		// parent adds its own findings to the same context.
		this.validateNotBlankField(context, OlapBuilderMongoDbMapReduceDataTable.MAP_REDUCE, table.getMapReduceCommands());
		super.doValidate(context, dataSource, dataTable);
	}
}
