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
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Copies a data table (new id) under a new name in the same data source.
 */
@SuppressWarnings("unused")
public class UxDuplicateTableQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDuplicateTableQueryMeta DuplicateTable = new UxDuplicateTableQueryMeta();

    protected UxDuplicateTableQueryMeta() {
        super(UxConsoleConstants.QueryName.DuplicateTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderTablePathName tableName = params.getExistingTableNameParameter("table");
        String newName = params.getExistingStringParameter("newName");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "DuplicateTable", (lock, schema) -> {
                // The table is taken from a copy of the schema, so renaming it and resetting its
                // id leave the original table untouched.
                UxBuilderSchema copy = service.copyOf(lock, schema);
                // The data source is looked up in the live schema; the copied table is added
                // there, next to the original.
                IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, tableName.getDataSourceName());
                IOlapBuilderDataTableDef table = UxBuilderEntities.dataTable(lock, copy, tableName).table;
                // No check for a name already in use is made here.
                table.setName(newName);
                // A fresh id keeps the duplicate apart from the original. Id-based usage, as in
                // DeleteDataTablesNotUsed, does not carry over to it.
                table.resetId();
                ((OlapBuilderBaseDataSource) dataSource).addTable(table);
                // The reply returns the new name of the duplicated table.
                return UxReply.actionSuccess(new UxActionPerformed(true, newName));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DuplicateTable, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "newName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
