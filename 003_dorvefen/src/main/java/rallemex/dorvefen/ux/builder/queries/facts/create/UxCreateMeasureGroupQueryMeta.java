package rallemex.dorvefen.ux.builder.queries.facts.create;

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
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderBaseFacts;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderCube;
import rallemex.dorvefen.ux.builder.model.UxBuilderCubeUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard adding a measure group to a cube: its first step chooses the kind of measure group.
 */
@SuppressWarnings("unused")
public class UxCreateMeasureGroupQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxCreateMeasureGroupQueryMeta CreateMeasureGroup = new UxCreateMeasureGroupQueryMeta();

    protected UxCreateMeasureGroupQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateMeasureGroup);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderCubeUniqueName cubeName = params.getExistingCubeNameParameter("cube");
        // CREATE mode starts the wizard with no models and at step 0.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(cubeName), null, 0);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderCubeUniqueName cubeName) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateMeasureGroup, schemaId)
            .withParams(new UxField(babylon, "cube", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(cubeName.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

    /**
     * Binds the cube name so the create, validate and save queries all work on the same cube. The
     * validate and save actions carry that name as their "cube" parameter.
     */
    static UxBuilderWizardQuery.Kind kind(UxBuilderCubeUniqueName cubeName) {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
                // The first step offers every concrete persistent class extending
                // OlapBuilderBaseFacts.
                return new UxBuilderTypedCreationWizard("ValidateMeasureGroupWizardQueryMeta", persistentClasses(context, OlapBuilderBaseFacts.class));
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // The cast relies on the wizard having been built by create above.
                return ((UxBuilderTypedCreationWizard) wizard).validate(step);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // If no step produced an OlapBuilderBaseFacts model, the save fails with
                // PARAM_MISSING for "measureGroup". The cube is left untouched in that case.
                OlapBuilderBaseFacts facts = wizard.getStepModelFor(OlapBuilderBaseFacts.class);
                if (facts == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "measureGroup"));
                }
                // The cube is resolved under the lock at save time, not when the wizard started.
                IOlapBuilderCubeDef cube = UxBuilderEntities.cube(lock, schema, cubeName);
                ((OlapBuilderCube) cube).addFacts(facts);
                // The facts are added to the cube and then pointed back at it, the same pairing
                // the move query keeps.
                facts.setCube(cube);
                // The new measure group's name is handed back to the wizard query.
                return facts.getName();
            }

            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxValidateMeasureGroupWizardQueryMeta.createAction(context, schemaId, cubeName);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxSaveMeasureGroupWizardQueryMeta.createAction(context, schemaId, cubeName);
            }
        };
    }

    /**
     * Keeps the repository order of the persistent classes. Abstract classes are dropped, and base
     * itself is kept when it is concrete. The result is empty when nothing matches.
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
