package rallemex.dorvefen.ux.builder.queries.dimension;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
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
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.dorvefen.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.dorvefen.builder.ux.meta.dimension.wizard.UxBuilderCreateDimensionWizard;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard creating a dimension: its first step chooses the kind of dimension.
 */
@SuppressWarnings("unused")
public class UxCreateDimensionQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected.
     */
    public static final UxCreateDimensionQueryMeta CreateDimension = new UxCreateDimensionQueryMeta();

    protected UxCreateDimensionQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateDimension);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {

        // CREATE mode starts at step 0 with no models, using the callbacks of kind().
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(), null, 0);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateDimension, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * These are the callbacks shared by the create, validate and save queries of the dimension
     * wizard. Each call returns a new anonymous instance.
     */
    static UxBuilderWizardQuery.Kind kind() {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) {
                return UxBuilderCreateDimensionWizard.create();
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // The definition is read only when the wizard asks for it, and always under the
                // lock of this call.
                UxSchemaInfoReadI schemaInfo = () -> schema.getDefinition(lock);
                // The cast holds only for wizards built by create above. The runtime context and
                // babylon service come from the query context.
                return ((UxBuilderCreateDimensionWizard) wizard).validate(context.asRuntimeContext(), context.getUxBabylonService(), schemaInfo, step, null);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // A wizard whose steps produced no dimension model is refused with PARAM_MISSING
                // before the schema is touched.
                IOlapBuilderDimensionDef dimension = wizard.getStepModelFor(IOlapBuilderDimensionDef.class);
                if (dimension == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "dimension"));
                }
                // the dimension created by the wizard has no id yet (its links and unique name refer to it)
                if (CdStringUtils.isEmpty(dimension.getId()) && dimension instanceof OlapBuilderBaseDimension baseDimension) {
                    // Only an OlapBuilderBaseDimension can get an id here. A dimension that
                    // already has an id keeps it, and one of another class is added as it stands.
                    baseDimension.resetId();
                }
                schema.getSchema(lock).addDimension(dimension);
                // The dimension's name is returned as the result of the save.
                return dimension.getName();
            }

            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                // Validation goes through the create-dimension validate query. Saving goes through
                // UxSaveDimensionWizardQueryMeta.
                return UxValidateCreateDimensionWizardQueryMeta.createAction(context, schemaId);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxSaveDimensionWizardQueryMeta.createAction(context, schemaId);
            }
        };
    }
}
