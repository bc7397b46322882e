package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.builder.model.impl.OlapBuilderSchema;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaProps;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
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
import rallemex.dorvefen.ux.common.model.UxModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the model of the schema definition properties.
 */
@SuppressWarnings("unused")
public class UxSaveSchemaPropsQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxSaveSchemaPropsQueryMeta SaveSchemaProps = new UxSaveSchemaPropsQueryMeta();

    protected UxSaveSchemaPropsQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveSchemaProps);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The model is required and read at parse time; its revision number is used below for the
        // update.
        UxModel model = params.getExistingModelParameter("model");
        // An anonymous query is used instead of UxSchemaDefOperationQuery because the body must go
        // through updateSchema with the model's revision and the query name.
        return new UxSchemaBuilderQuery(this, params.getRequestId(), schemaId) {
            @Override
            protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
                // The callback runs inside updateSchema and holds its lock; the revision sent is
                // the one the client's model was built from.
                return queryContext.getPersistentSchemaService().updateSchema(schemaId, model.getRevNumber(), meta.queryName().name(), (lock, schema) -> {
                    // the settings edited, then written back into the definition
                    OlapBuilderSchema definition = schema.getSchema(lock);
                    // The model is never applied to the definition directly; it goes to this props
                    // view built from the current definition.
                    UxBuilderSchemaProps props = new UxBuilderSchemaProps(definition);
                    // The type repository of the query context maps the client model onto the
                    // props object.
                    queryContext.getUxModelTypeRepository().applyToServerModel(queryContext, model, props);
                    // This must come after applyToServerModel, or the definition gets back its old
                    // values.
                    props.update(definition);
                    return UxReply.actionSuccess(new UxActionPerformed(true));
                });
            }
        };
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The model is sent as a string field and the result is expected as a RESULT continuation.
        return new UxActionBuilder(context, SaveSchemaProps, schemaId)
            .withParams(new UxField(babylon, "model", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
