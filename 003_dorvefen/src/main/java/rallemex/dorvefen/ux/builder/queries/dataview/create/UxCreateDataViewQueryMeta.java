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
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderTypedCreationWizard;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard creating a data view: its first step chooses the kind of view.
 */
@SuppressWarnings("unused")
public class UxCreateDataViewQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The single shared instance of this query meta. The constructor is protected, so other
     * instances come only from subclasses.
     */
    public static final UxCreateDataViewQueryMeta CreateDataView = new UxCreateDataViewQueryMeta();

    protected UxCreateDataViewQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateDataView);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {

        // CREATE mode starts the wizard at step 0 with no models. The kind() callbacks below do
        // the actual work.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(), null, 0);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateDataView, schemaId)
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * These are the callbacks shared by the create, validate and save queries of the data view
     * wizard. Each call returns a new anonymous instance, so the three queries agree only because
     * they all call this method.
     */
    static UxBuilderWizardQuery.Kind kind() {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
                // The first step offers every concrete persistent class that implements
                // IOlapBuilderDataViewDef. The list is taken from the repository each time a
                // wizard is created.
                return new UxBuilderTypedCreationWizard("ValidateDataViewWizardQueryMeta", persistentClasses(context, IOlapBuilderDataViewDef.class));
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // The cast holds only for wizards built by create above. Validating a wizard of
                // another class throws ClassCastException.
                return ((UxBuilderTypedCreationWizard) wizard).validate(step);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // The view is the step model of the requested type. A wizard whose steps produced
                // none is refused with PARAM_MISSING naming "view".
                IOlapBuilderDataViewDef view = wizard.getStepModelFor(IOlapBuilderDataViewDef.class);
                if (view == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "view"));
                }
                // View names must be unique within the schema. A duplicate is refused before
                // addView, so the schema is left unchanged.
                if (schema.getDataViewByName(lock, view.getName()) != null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "name", view.getName()));
                }
                schema.getSchema(lock).addView(view);
                // The new view's name is returned as the result of the save.
                return view.getName();
            }

            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxValidateDataViewWizardQueryMeta.createAction(context, schemaId);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxSaveDataViewWizardQueryMeta.createAction(context, schemaId);
            }
        };
    }

    /**
     * Returns the persistent classes that are base itself or a subtype, in repository order.
     * Abstract classes and interfaces (which the JVM also marks abstract) are dropped, so each
     * entry is concrete. For example, base is kept only if it is itself concrete. An empty
     * repository gives an empty list.
     */
    static List<Class<?>> persistentClasses(UxQueryContext context, Class<?> base) {
        List<Class<?>> classes = new java.util.ArrayList<>();
        for (Class<?> persistentClass : context.getOlapEngineComponent().getBuilderMetaInformationRepository().getPersistentClasses()) {
            if (base.isAssignableFrom(persistentClass) && !java.lang.reflect.Modifier.isAbstract(persistentClass.getModifiers())) {
                classes.add(persistentClass);
            }
        }
        return classes;
    }
}
