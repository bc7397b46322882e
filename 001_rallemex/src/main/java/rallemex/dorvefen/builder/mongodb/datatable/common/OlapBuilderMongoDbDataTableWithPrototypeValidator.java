/*
 * Validates MongoDB tables that carry a prototype. doValidate casts the table to the prototype
 * table type, checks that its prototype text is valid JSON, and reports it under the find table's
 * PROTOTYPE field name. It then runs the parent validation; the constructor passes false to the
 * parent.
 */
package rallemex.dorvefen.builder.mongodb.datatable.common;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.find.OlapBuilderMongoDbFindDataTable;

public abstract class OlapBuilderMongoDbDataTableWithPrototypeValidator extends OlapBuilderMongoDbDataTableValidator {
	protected OlapBuilderMongoDbDataTableWithPrototypeValidator() {
		super(false);
	}

	@Override
	protected void doValidate(OlapBuilderValidationContext context,  IOlapBuilderDataSource<OlapBuilderMongoDbConnection> dataSource, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> dataTable) {
		// Only tables of the prototype type may come here; any other table makes this cast throw
		// ClassCastException.
		OlapBuilderMongoDbWithPrototypeDataTable table = (OlapBuilderMongoDbWithPrototypeDataTable) dataTable;
		validateIsJson(context, OlapBuilderMongoDbFindDataTable.PROTOTYPE, table.getPrototype());
		super.doValidate(context, dataSource, dataTable);
	}
}
