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
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizardQuery;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderWizards;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.builder.queries.wizard.UxBuilderTypedCreationWizard;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.dorvefen.ux.builder.model.UxBuilderDimensionUniqueName;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wizard adding a hierarchy to a dimension: its first step chooses the kind of hierarchy.
 */
@SuppressWarnings("unused")
public class UxCreateHierarchyQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxCreateHierarchyQueryMeta CreateHierarchy = new UxCreateHierarchyQueryMeta();

    protected UxCreateHierarchyQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateHierarchy);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        UxBuilderDimensionUniqueName dimensionName = params.getExistingDimensionNameParameter("dimension");
        // CREATE mode starts the wizard with no models and at step 0.
        return new UxBuilderWizardQuery(this, params.getRequestId(), schemaId, UxBuilderWizardQuery.Mode.CREATE, kind(dimensionName), null, 0);
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId, UxBuilderDimensionUniqueName dimensionName) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, CreateHierarchy, schemaId)
            .withParams(new UxField(babylon, "dimension", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(dimensionName.asUrlParam())))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
    /**
     * Binds the dimension name so the create, validate and save queries all work on the same
     * dimension.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static UxBuilderWizardQuery.Kind kind(UxBuilderDimensionUniqueName dimensionName) {
        return new UxBuilderWizardQuery.Kind() {
            @Override
            public UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException {
                // The first step offers the dimension's potential hierarchies, resolved under the
                // lock when the wizard is created.
                return new UxBuilderTypedCreationWizard("ValidateCreateHierarchyWizardQueryMeta", UxBuilderEntities.dimension(lock, schema, dimensionName).getPotentialHierarchies());
            }

            @Override
            public UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step) {
                // The cast relies on the wizard having been built by create above.
                return ((UxBuilderTypedCreationWizard) wizard).validate(step);
            }

            @Override
            public String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException {
                // If no step produced a hierarchy model, the save fails with PARAM_MISSING for
                // "hierarchy" and the dimension is left unchanged.
                IOlapBuilderHierarchyDef hierarchy = wizard.getStepModelFor(IOlapBuilderHierarchyDef.class);
                if (hierarchy == null) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_MISSING, "hierarchy"));
                }
                // The list returned by getHierarchies is changed in place below, so it must be the
                // dimension's own mutable list.
                List<IOlapBuilderHierarchyDef> hierarchies = UxBuilderEntities.dimension(lock, schema, dimensionName).getHierarchies();
                // the first hierarchy of a dimension is its default one
                if (hierarchy instanceof OlapBuilderBaseHierarchy baseHierarchy && hierarchies.stream().noneMatch(IOlapBuilderHierarchyDef::isDefault)) {
                    // A dimension that already has a default keeps it. Hierarchies not extending
                    // OlapBuilderBaseHierarchy are never flagged here.
                    baseHierarchy.setDefault(true);
                }
                // The new hierarchy is appended after the existing ones.
                hierarchies.add(hierarchy);
                return hierarchy.getName();
            }

            @Override
            public UxAction validateAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxValidateCreateHierarchyWizardQueryMeta.createAction(context, schemaId, dimensionName);
            }

            @Override
            public UxAction saveAction(UxQueryContext context, UxSchemaId schemaId) {
                return UxSaveHierarchyWizardQueryMeta.createAction(context, schemaId, dimensionName);
            }
        };
    }
}
