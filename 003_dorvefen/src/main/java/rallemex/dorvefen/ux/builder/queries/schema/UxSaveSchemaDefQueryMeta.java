package rallemex.dorvefen.ux.builder.queries.schema;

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
import rallemex.dorvefen.ux.common.model.UxModel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the model of the schema definition (its properties).
 */
@SuppressWarnings("unused")
public class UxSaveSchemaDefQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxSaveSchemaDefQueryMeta SaveSchemaDef = new UxSaveSchemaDefQueryMeta();

    protected UxSaveSchemaDefQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveSchemaDef);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The model is required and read at parse time.
        UxModel model = params.getExistingModelParameter("model");
        // The generic Save query applies the model to what this getter returns: the whole
        // definition taken from the locked schema.
        return new UxBuilderEntityQueries.Save(this, params.getRequestId(), schemaId, (lock, schema) -> schema.getSchema(lock), model);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The model is sent as a string field and the result is expected as a RESULT continuation.
        return new UxActionBuilder(context, SaveSchemaDef, schemaId)
            .withParams(new UxField(babylon, "model", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
