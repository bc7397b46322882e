package rallemex.dorvefen.ux.builder.queries.datatable;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaConstraintHelper;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes a table of the schema definition.
 */
@SuppressWarnings("unused")
public class UxDeleteDataTableQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDeleteDataTableQueryMeta DeleteDataTable = new UxDeleteDataTableQueryMeta();

    protected UxDeleteDataTableQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteDataTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderTablePathName name = params.getExistingTableNameParameter("table");
        return new UxBuilderEntityQueries.Delete(this, params.getRequestId(), schemaId, (lock, schema) -> {
                UxBuilderTableReference table = UxBuilderEntities.dataTable(lock, schema, name);
                // Runs while the table is still in its data source, before the removal below.
                UxBuilderSchemaConstraintHelper.onTableDeletion(lock, schema, table.table);
                // Removes the table instance found by the lookup from its own data source's list.
                table.dataSource.getTables().remove(table.table);
            });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderTablePathName name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DeleteDataTable, schemaId)
            .withOkCancel()
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(name.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
