package rallemex.dorvefen.ux.builder.queries.datatable.create;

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
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.ux.meta.datatable.wizard.UxBuilderCreateTypedDataTableWizard;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard creating a data table of a data source (the steps depend on the data source).
 */
@SuppressWarnings("unused")
public class UxCreateDataTableQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance of this query; createAction builds its actions from it.
     */
    public static final UxCreateDataTableQueryMeta CreateDataTable = new UxCreateDataTableQueryMeta();

    protected UxCreateDataTableQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateDataTable);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        // The data source name is the only input. The wizard's steps are then set up by that data
        // source.
        String dataSourceName = params.getExistingStringParameter("dataSource");
        // This is the CREATE mode: no models are sent yet (null), and the wizard starts at step 0.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(dataSourceName), null, 0);
    }
    /**
     * The data source name is filled into the action, so the client only has to send it back.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, String dataSourceName) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateDataTable, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(dataSourceName)))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * The create, validate and save wizard queries all build their kind here, so each request
     * resolves the same data source by name.
     */
    static UxBuilderWizardQuery.Kind kind(String dataSourceName) {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
                // The data source is looked up again under the lock on every request. Nothing is
                // kept between requests.
                return UxBuilderEntities.dataSource(lock, schema, dataSourceName).setupCreateDataTableWizard();
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // The cast relies on the wizard coming from setupCreateDataTableWizard. Any other
                // wizard type throws ClassCastException.
                return ((UxBuilderCreateTypedDataTableWizard) wizard).validate(context.asRuntimeContext(), step);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // The data source is resolved again at save time rather than reused from create.
                IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
                IOlapBuilderDataTableDef table = wizard.getStepModelFor(IOlapBuilderDataTableDef.class);
                // A missing table model and a data source that is not a base data source give the
                // same PARAM_MISSING error on "table". In both cases nothing has been added.
                if (table == null || !(dataSource instanceof OlapBuilderBaseDataSource baseDataSource)) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "table"));
                }
                // The new table's name goes back to the caller.
                baseDataSource.addTable(table);
                return table.getName();
            }

            // Each follow-up action carries the same data source name, so the next request
            // rebuilds this same kind.
            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxValidateDataTableWizardQueryMeta.createAction(context, schemaId, dataSourceName);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxSaveDataTableWizardQueryMeta.createAction(context, schemaId, dataSourceName);
            }
        };
    }
}
