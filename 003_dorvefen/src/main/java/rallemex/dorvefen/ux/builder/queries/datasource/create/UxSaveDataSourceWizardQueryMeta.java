package rallemex.dorvefen.ux.builder.queries.datasource.create;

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
public class UxSaveDataSourceWizardQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance; createAction and the query registration both point at it.
     */
    public static final UxSaveDataSourceWizardQueryMeta SaveDataSourceWizard = new UxSaveDataSourceWizardQueryMeta();

    protected UxSaveDataSourceWizardQueryMeta() {
        super(UxConsoleConstants.QueryName.SaveDataSourceWizard);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceType = params.getExistingStringParameter("dataSourceType");
        // Save passes -1 rather than reading "activeStep", so any active step sent is ignored and
        // the whole wizard is taken.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.SAVE, UxCreateDataSourceQueryMeta.kind(dataSourceType),
            UxBuilderWizards.parseModels(params), -1);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String dataSourceType) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, SaveDataSourceWizard, schemaId)
            .withParams(new UxField(babylon, "models", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()), new UxField(babylon, "activeStep", new UxFieldMeta(UxFieldTypes.INTEGER, true, true, false), new UxFieldValue()), new UxField(babylon, "dataSourceType", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(dataSourceType)))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
