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
import rallemex.dorvefen.ux.builder.common.UxBuilderEntityQueries;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaConstraintHelper;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The view of a schema definition as a model to edit.
 */
@SuppressWarnings("unused")
public class UxDataViewQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance; createAction and createQueryUrl build against it.
     */
    public static final UxDataViewQueryMeta DataView = new UxDataViewQueryMeta();

    protected UxDataViewQueryMeta() {
        super(UxConsoleConstants.QueryName.DataView);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The view name must be present.
        String name = params.getExistingStringParameter("view");
        // The view is looked up by name inside the read. The save query's createAction is handed
        // over as the action factory for the result.
        return new UxBuilderEntityQueries.Read(this, params.getRequestId(), schemaId,
            (lock, schema) -> UxBuilderEntities.dataView(lock, schema, name), UxSaveDataViewQueryMeta::createAction);
    }
    /**
     * Adds the same "view" parameter that doParseQuery reads, so the two names must stay in step.
     */
    public UxUrl createQueryUrl(UxSchemaId schemaId, String name) {
        return createQueryUrl(schemaId).addParam("view", name);
    }

    /**
     * Opens the view's URL inside the console rather than returning a result.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String name) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DataView, schemaId)
            .withUrl(DataView.createQueryUrl(schemaId, name))
            .withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
            .build();
    }
}
