package rallemex.dorvefen.ux.builder.queries.hierarchy;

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
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizardQuery;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizards;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Validates a step of the wizard: the models of the steps up to the active one are sent back; the reply holds the steps that follow.
 */
@SuppressWarnings("unused")
public class UxValidateCreateHierarchyWizardQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Single shared instance; the constructor is protected, so callers normally go through this
     * constant.
     */
    public static final UxValidateCreateHierarchyWizardQueryMeta ValidateCreateHierarchyWizard = new UxValidateCreateHierarchyWizardQueryMeta();

    protected UxValidateCreateHierarchyWizardQueryMeta() {
        super(UxConsoleConstants.QueryName.ValidateCreateHierarchyWizard);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The dimension is passed to UxCreateHierarchyQueryMeta.kind, the same call the save query
        // makes, so validation and save address the same wizard.
        UxBuilderDimensionUniqueName dimensionName = params.getExistingDimensionNameParameter("dimension");
        // VALIDATE mode reads activeStep as a required integer, unlike save, which passes -1. The
        // models sent are those of the steps up to that step.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.VALIDATE, UxCreateHierarchyQueryMeta.kind(dimensionName),
            UxBuilderWizards.parseModels(params), params.getExistingIntegerParameter("activeStep"));
    }
    /**
     * Same three fields as the save wizard action: dimension is prefilled from dimensionName,
     * which must not be null, while models and activeStep are left for the client to fill.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderDimensionUniqueName dimensionName) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, ValidateCreateHierarchyWizard, schemaId)
            .withParams(new UxField(babylon, "models", new UxFieldMeta(UxFieldTypes.STRING, true, true, true), new UxFieldValue()), new UxField(babylon, "activeStep", new UxFieldMeta(UxFieldTypes.INTEGER, true, true, false), new UxFieldValue()), new UxField(babylon, "dimension", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(dimensionName.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
