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
import rallemex.dorvefen.ux.builder.common.UxBuilderListQuery;
import rallemex.dorvefen.ux.builder.queries.datatable.export.UxExportTableQueryMeta;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The data views of a schema definition.
 */
@SuppressWarnings("unused")
public class UxDataViewsQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction builds its actions against it.
     */
    public static final UxDataViewsQueryMeta DataViews = new UxDataViewsQueryMeta();

    protected UxDataViewsQueryMeta() {
        super(UxConsoleConstants.QueryName.DataViews);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Lists every view of the schema, one row per view.
        return new UxBuilderListQuery(this, params.getRequestId(), schemaId, params.getTableOptions(), (context, lock, schema, rows) -> {
            // Each row holds the name, an action to open the view, its type name and its
            // description, plus export and delete actions for the same view.
            schema.forEachView(lock, view -> rows.add(
                new UxBuilderListQuery.Row(view.getName(), UxDataViewQueryMeta.createAction(context, schemaId, view.getName()),
                                           view.getInternalFriendlyTypeName(), String.valueOf(view.getDescription()))
                    .withAction(UxExportTableQueryMeta.createActionForView(context, schemaId, view.getName()))
                    .withAction(UxDeleteDataViewQueryMeta.createAction(context, schemaId, view.getName()))));
        }, "view", "type", "description");
    }
    /**
     * Takes no parameters; it opens the list inside the console.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DataViews, schemaId)
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
