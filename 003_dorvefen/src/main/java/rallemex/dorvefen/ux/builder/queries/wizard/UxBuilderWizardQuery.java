package rallemex.dorvefen.ux.builder.queries.wizard;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The three requests of a creation wizard of the builder: create (the first steps), validate a
 * step (the steps that follow it) and save (the entity built by the wizard is added to the
 * schema definition).
 */
public class UxBuilderWizardQuery extends UxSchemaBuilderQuery {

    public enum Mode {
        CREATE,
        VALIDATE,
        SAVE
    }

    /**
     * One kind of wizard (dimension, data source...).
     */
    public interface Kind {
        UxBuilderWizard create(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException;

        UxBuilderWizardValidation validate(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard, int step);

        /**
         * Adds the entity built by the wizard to the definition; returns its name.
         */
        String save(UxQueryContext context, UxBuilderSchemaLock lock, UxBuilderSchema schema, UxBuilderWizard wizard) throws UxBuilderSchemaServiceException;

        @Nullable
        UxAction validateAction(UxQueryContext context, UxSchemaId schemaId);

        @Nullable
        UxAction saveAction(UxQueryContext context, UxSchemaId schemaId);
    }

    private final Mode mode;
    private final Kind kind;
    private final List<UxModel> models;
    private final int activeStep;

    public UxBuilderWizardQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, Mode mode, Kind kind, @Nullable List<UxModel> models, int activeStep) {
        super(meta, requestId, schemaId);
        this.mode = mode;
        this.kind = kind;
        // A null list of models is treated as no models.
        this.models = models != null ? models : Collections.emptyList();
        this.activeStep = activeStep;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // Save rebuilds the wizard and replays every model the client sent, so the saved entity
        // comes from those models, not from kept state.
        if (mode == Mode.SAVE) {
            // Only save updates the schema; create and validate just read it.
            return queryContext.getPersistentSchemaService().updateSchema(schemaId, -1, meta.queryName().name(), (lock, schema) -> {
                UxBuilderWizard wizard = kind.create(queryContext, lock, schema);
                UxBuilderWizards.replay(queryContext, wizard, models, models.size() - 1, step -> kind.validate(queryContext, lock, schema, wizard, step));
                return UxReply.actionSuccess(new UxActionPerformed(true, kind.save(queryContext, lock, schema, wizard)));
            });
        }
        return queryContext.getPersistentSchemaService().readSchemaClone(schemaId, -1, (lock, schema) -> {
            UxBuilderWizard wizard = kind.create(queryContext, lock, schema);
            UxBuilderWizardValidation validation = null;
            // Create opens at step 0 with no validation.
            int active = 0;
            if (mode == Mode.VALIDATE) {
                // Validating a step can add steps, so the bound reaches past the current steps by
                // the number of models. E.g. 1 step and 2 models allow 0 to 2.
                if (activeStep < 0 || activeStep >= wizard.getSteps().size() + models.size()) {
                    throw new UxBuilderSchemaServiceException(CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "activeStep", activeStep));
                }
                validation = UxBuilderWizards.replay(queryContext, wizard, models, activeStep, step -> kind.validate(queryContext, lock, schema, wizard, step));
                // Moves to the step after the validated one, capped at the last step. E.g. 3 steps
                // and activeStep 2 stay on 2.
                active = Math.min(activeStep + 1, wizard.getSteps().size() - 1);
            }
            return UxReply.success(UxBuilderWizards.payload(queryContext, wizard, active, validation,
                kind.validateAction(queryContext, schemaId), kind.saveAction(queryContext, schemaId)));
        });
    }
}
