package rallemex.dorvefen.ux.builder.queries.measures;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.dorvefen.ux.builder.model.UxBuilderMeasureUniqueName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the model of a measure into the schema definition (model holding its extended properties).
 */
@SuppressWarnings("unused")
public class UxSaveMeasureExQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance registered under the SaveMeasureEx query name.
     */
    public static final UxSaveMeasureExQueryMeta SaveMeasureEx = new UxSaveMeasureExQueryMeta();

    protected UxSaveMeasureExQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveMeasureEx);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // Both parameters are required. Their names must stay equal to the field names built in
        // createAction, or the action's posted values are not found.
        UxBuilderMeasureUniqueName name = params.getExistingMeasureNameParameter("measure");
        UxModel model = params.getExistingModelParameter("model");
        // The measure is looked up inside the lambda, which receives the schema lock from Save.
        // The lookup therefore runs against the locked schema when the query executes, not at
        // parse time.
        return new UxBuilderEntityQueries.Save(this, params.getRequestId(), schemaId, (lock, schema) -> UxBuilderEntities.measure(lock, schema, name), model);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Both fields start empty, so the caller supplies the measure name and the model. The
        // reply is shown as a result, not opened as a page.
        return new UxActionBuilder(context, SaveMeasureEx, schemaId)
            .withParams(new UxField(babylon, "measure", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "model", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
