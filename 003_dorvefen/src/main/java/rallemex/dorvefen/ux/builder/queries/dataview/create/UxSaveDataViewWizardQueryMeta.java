package rallemex.dorvefen.ux.builder.queries.dataview.create;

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
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizardQuery;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizards;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the wizard: the entity built from the models of all its steps is added to the schema definition.
 */
@SuppressWarnings("unused")
public class UxSaveDataViewWizardQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected.
     */
    public static final UxSaveDataViewWizardQueryMeta SaveDataViewWizard = new UxSaveDataViewWizardQueryMeta();

    protected UxSaveDataViewWizardQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveDataViewWizard);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {

        // SAVE mode takes the models of all steps from the request. No active step is read, and -1
        // is passed in its place. It uses the same kind() callbacks as the create query, so save()
        // above builds the view.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.SAVE, UxCreateDataViewQueryMeta.kind(),
            UxBuilderWizards.parseModels(params), -1);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Declares the same two params as the validate action. Only "models" is read when this
        // query is parsed. The continuation shows the result of the save.
        return new UxActionBuilder(context, SaveDataViewWizard, schemaId)
            .withParams(new UxField(babylon, "models", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()), new UxField(babylon, "activeStep", new UxFieldMeta(UxFieldTypes.INTEGER, true, true, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
