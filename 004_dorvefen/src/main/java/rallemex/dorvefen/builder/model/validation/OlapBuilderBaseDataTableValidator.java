/*
 * Checks one table definition and records every problem on the context instead of stopping at the
 * first one. Id and name are checked for every table. Incremental-load checks run only when a
 * schema exists and activates incremental load, and partitioning checks run whenever a schema
 * exists. Any column named by incremental load or partitioning must be found by
 * lookupSelectedColumn and be selected. A table may not combine a partitioning column with the
 * INCREMENTAL, INCREMENTAL_TRIGGER or FULL_RELOAD strategies.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.enums.OlapIncrementalLoadStrategy;

public class OlapBuilderBaseDataTableValidator<CONNECTION extends IOlapBuilderConnection,
        DATASOURCE extends IOlapBuilderDataSource<CONNECTION>> extends OlapBuilderValidator<DATASOURCE, IOlapBuilderDataTableDef<CONNECTION>> {

	@Override
	protected void doValidate(final OlapBuilderValidationContext context,
	        final DATASOURCE dataSource,
	        final IOlapBuilderDataTableDef<CONNECTION> dataTable) {

        // Check table id
        if (CdStringUtils.isEmpty(dataTable.getId())) {
            // The data source name is the message argument.
            context.addError(OlapBuilderErrorCode.TABLE_ID_IS_EMPTY, dataSource.getName());
        }

        // Check table name
        if (CdStringUtils.isEmpty(dataTable.getName())) {
            context.addError(OlapBuilderBaseDataTable.NAME, OlapBuilderErrorCode.TABLE_NAME_IS_EMPTY, dataSource.getName());
        }

        // Check incremental load
        final IOlapBuilderSchemaDef schemaDef = context.getSchemaDef();
        // A null schema skips this whole block, so no incremental-load error can arise without
        // one.
        if (schemaDef != null && schemaDef.activateIncrementalLoad()) {
            // A missing strategy is reported, but the column checks below still run.
            if (dataTable.getIncrementalLoadStrategy() == null) {
                context.addError(OlapBuilderBaseDataTable.INCREMENTAL_LOAD_STRATEGY, OlapBuilderErrorCode.TABLE_INCR_COLUMN_STRATEGY_MANDATORY, dataTable.getName());
            }

            final String columnName = dataTable.getIncrementalLoadColumnName();
            if (CdStringUtils.isEmpty(columnName)) {
                // An empty column name is an error only for a strategy that needs a column; a null
                // strategy was already reported above, so it adds no second error.
                if (dataTable.getIncrementalLoadStrategy() != null && dataTable.getIncrementalLoadStrategy().needsIncrementalLoadColumn()) {
                    context.addError(OlapBuilderBaseDataTable.INCREMENTAL_LOAD_COLUMN_NAME, OlapBuilderErrorCode.TABLE_INCR_COLUMN_NULL);
                }

            } else {

                final IOlapBuilderDataColumnDef column = dataTable.lookupSelectedColumn(columnName);
                // A name that matches no column, or matches one that is not selected, is rejected
                // with that name as the argument.
                if (column == null || !column.isSelected()) {
                    context.addError(OlapBuilderBaseDataTable.INCREMENTAL_LOAD_COLUMN_NAME, OlapBuilderErrorCode.TABLE_INCR_COLUMN_INVALID, columnName);
                }
            }
        }

        // Check partitioning column
        if (schemaDef != null) {
            final String columnName = dataTable.getPartitioningColumnNameX();
            if (CdStringUtils.isNotEmpty(columnName)) {

                // The licence error does not stop the column check, so both errors may be reported
                // for the same table.
                if (!context.isTablePartitioningLicensed()) {
                    context.addError(OlapBuilderErrorCode.TABLE_PARTITION_NOT_LICENSED);
                }

                final IOlapBuilderDataColumnDef column = dataTable.lookupSelectedColumn(columnName);
                if (column == null || !column.isSelected()) {
                    context.addError(OlapBuilderBaseDataTable.PARTITIONING_COLUMN_NAME, OlapBuilderErrorCode.TABLE_PARTITION_COLUMN_INVALID, dataTable.getName(), columnName);
                }
            }
        }

        // Check partitioning column is not set together with IncrementalLoadStrategy: INCREMENTAL, INCREMENTAL_TRIGGER or FULL_RELOAD
        if(schemaDef != null && CdStringUtils.isNotEmpty(dataTable.getPartitioningColumnNameX()) ){
            final OlapIncrementalLoadStrategy incrLoadStrategy = dataTable.getIncrementalLoadStrategy();
            // A null strategy adds nothing here; it is only reported by the incremental-load
            // block.
            if(incrLoadStrategy!=null){
                // Example: partitioning column "region" with FULL_RELOAD adds
                // TABLE_PARTITIONING_WITH_INCR_LOAD with the table name and strategy. Any other
                // strategy reaches the default branch and adds no error.
                switch(incrLoadStrategy){
                    case INCREMENTAL:
                    case INCREMENTAL_TRIGGER:
                    case FULL_RELOAD:
                        context.addError(OlapBuilderErrorCode.TABLE_PARTITIONING_WITH_INCR_LOAD, dataTable.getName(), incrLoadStrategy);
                        break;
                    default:
                        break;
                }
            }
        }
	}

}
