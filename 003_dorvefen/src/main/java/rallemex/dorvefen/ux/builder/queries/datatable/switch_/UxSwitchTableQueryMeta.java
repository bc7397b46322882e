package rallemex.dorvefen.ux.builder.queries.datatable.switch_;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.ux.builder.model.UxBuilderTablePathName;
import rallemex.dorvefen.ux.builder.model.UxBuilderTableReference;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a data table to another data source of the schema definition.
 */
@SuppressWarnings("unused")
public class UxSwitchTableQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction builds its actions against it.
     */
    public static final UxSwitchTableQueryMeta SwitchTable = new UxSwitchTableQueryMeta();

    protected UxSwitchTableQueryMeta() {
        super(UxConsoleConstants.QueryName.SwitchTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both the table and the target data source must be named.
        UxBuilderTablePathName tableName = params.getExistingTableNameParameter("table");
        String targetName = params.getExistingStringParameter("targetDataSource");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "SwitchTable", (lock, schema) -> {
                UxBuilderTableReference table = UxBuilderEntities.dataTable(lock, schema, tableName);
                IOlapBuilderDataSource target = UxBuilderEntities.dataSource(lock, schema, targetName);
                // If the target is the table's current data source, nothing changes, yet the reply
                // still reports the action as performed.
                if (target != table.dataSource) {
                    // The table is removed from its current data source before it is added to the
                    // target, so afterwards it is listed under the target only.
                    table.dataSource.getTables().remove(table.table);
                    ((OlapBuilderBaseDataSource) target).addTable(table.table);
                }
                // Reached both after a move and when the target equals the source.
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SwitchTable, schemaId)
            .withParams(new UxField(babylon, "table", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "targetDataSource", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
