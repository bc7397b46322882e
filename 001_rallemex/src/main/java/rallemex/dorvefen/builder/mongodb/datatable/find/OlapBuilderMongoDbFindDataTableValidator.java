/*
 * Validates a find table: the collection must not be blank, the projection must be JSON, and with
 * fact partitioning, a partition field and a query, the incremental query part becomes required.
 * The shared MongoDB checks run afterwards.
 */
package rallemex.dorvefen.builder.mongodb.datatable.find;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidationContext;
import rallemex.dorvefen.builder.mongodb.datasource.OlapBuilderMongoDbConnection;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTableValidator;
import rallemex.dorvefen.builder.mongodb.datatable.common.OlapBuilderMongoDbDataTableWithPrototypeValidator;

public class OlapBuilderMongoDbFindDataTableValidator extends OlapBuilderMongoDbDataTableValidator
{
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderDataSource<OlapBuilderMongoDbConnection> dataSource, IOlapBuilderDataTableDef<OlapBuilderMongoDbConnection> dataTable)
    {
        OlapBuilderMongoDbFindDataTable table = (OlapBuilderMongoDbFindDataTable)dataTable;

        validateNotBlankField(context, OlapBuilderMongoDbFindDataTable.COLLECTION, table.getCollection());

        OlapBuilderMongoDbDataTableWithPrototypeValidator.validateIsJson(context, OlapBuilderMongoDbFindDataTable.PROJECTION, table.getProjection());

        // All four conditions must hold; the missing part is reported as FIELD_IS_NULL against
        // QUERY_INCRL_PART.
        if (context.getSchemaDef().useFactPartitioning()
            && CdStringUtils.isNotEmpty(table.getPartitionField())
            && CdStringUtils.isNotEmpty(table.getQuery())
            && !table.hasQueryIncrLoadPart())
        {
            context.addError(OlapBuilderMongoDbFindDataTable.QUERY_INCRL_PART, OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderMongoDbFindDataTable.QUERY_INCRL_PART.getName());
        }

        // Base checks run after the table-specific ones, and errors from both collect in the same
        // context.
        super.doValidate(context, dataSource, dataTable);
    }
}
