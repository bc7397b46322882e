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
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.dorvefen.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard creating a data source of a type: its name, then its properties.
 */
@SuppressWarnings("unused")
public class UxCreateDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxCreateDataSourceQueryMeta CreateDataSource = new UxCreateDataSourceQueryMeta();

    protected UxCreateDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceType = params.getExistingStringParameter("dataSourceType");
        // The type id is only checked when the wizard is created, so an unknown type fails there
        // rather than at parse time.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(dataSourceType), null, 0);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String dataSourceType) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSourceType", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(dataSourceType)))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * Captures the type id so that creation, validation and the follow-up actions all stay on the
     * same data source type.
     */
    public static UxBuilderWizardQuery.Kind kind(String dataSourceType) {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
                UxBuilderDataSourceType type = UxBuilderDataSourceTypes.type(context, dataSourceType);
                if (type == null) {
                    // An unknown or no longer registered type id is reported as
                    // PARAM_UNEXPECTED_VALUE on "dataSourceType".
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "dataSourceType", dataSourceType));
                }
                return type.createWizard();
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // Assumes createWizard returned a UxBuilderCreateTypedDataSourceWizard; any other
                // wizard fails the cast.
                return ((UxBuilderCreateTypedDataSourceWizard) wizard).validate(context.asRuntimeContext(), step);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // The name and the data source come from separate wizard steps. A missing step, or
                // a null name, is reported as a missing "dataSource".
                UxBuilderDataSourceNameForm form = wizard.getStepModelFor(UxBuilderDataSourceNameForm.class);
                OlapBuilderBaseDataSource dataSource = wizard.getStepModelFor(OlapBuilderBaseDataSource.class);
                if (form == null || form.getName() == null || dataSource == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "dataSource"));
                }
                // Duplicate names are rejected under the same lock used for the add below, so no
                // other update can slip in between.
                if (schema.getDataSourceByName(lock, form.getName()) != null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "name", form.getName()));
                }
                // The name is set only after the duplicate check, so a rejected save leaves the
                // wizard's data source unnamed.
                dataSource.setNameAndDescription(form.getName(), form.getDescription());
                schema.getSchema(lock).addDataSource(dataSource);
                // The returned name identifies the new data source to the wizard query.
                return form.getName();
            }

            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                // Passes the same type id so that validation rebuilds a wizard of the same type.
                return UxValidateDataSourceWizardQueryMeta.createAction(context, schemaId, dataSourceType);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                // Passes the same type id so that saving rebuilds a wizard of the same type.
                return UxSaveDataSourceWizardQueryMeta.createAction(context, schemaId, dataSourceType);
            }
        };
    }
}
