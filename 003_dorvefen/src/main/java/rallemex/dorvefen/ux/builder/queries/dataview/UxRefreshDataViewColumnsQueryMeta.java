package rallemex.dorvefen.ux.builder.queries.dataview;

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
import rallemex.dorvefen.builder.OlapBuilderSchemaMain;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Solves again the columns of a data view (e.g. after its tables changed) and saves them.
 */
@SuppressWarnings("unused")
public class UxRefreshDataViewColumnsQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction builds its actions against it.
     */
    public static final UxRefreshDataViewColumnsQueryMeta RefreshDataViewColumns = new UxRefreshDataViewColumnsQueryMeta();

    protected UxRefreshDataViewColumnsQueryMeta() {
        super(UxConsoleConstants.QueryName.RefreshDataViewColumns);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The view name must be present.
        String viewName = params.getExistingStringParameter("view");
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) ->
            service.updateSchema(id, -1, "refresh view columns [" + viewName + "]", (lock, schema) -> {
                IOlapBuilderDataViewDef view = UxBuilderEntities.dataView(lock, schema, viewName);
                // Solved against the full schema definition, not the view alone. Because this runs
                // inside the update, the solved columns are stored with the schema.
                OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schema.getDefinition(lock), view);
                // Success is reported whenever the solve call returns without throwing.
                return UxReply.actionSuccess(new UxActionPerformed(true));
            }));
    }
    /**
     * The view field starts empty; the caller fills it in.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, RefreshDataViewColumns, schemaId)
            .withParams(new UxField(babylon, "view", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
