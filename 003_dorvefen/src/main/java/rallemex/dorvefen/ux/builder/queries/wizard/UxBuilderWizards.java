package rallemex.dorvefen.ux.builder.queries.wizard;

import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.dorvefen.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.model.UxModeTypeRepository;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The wizards of the builder are rebuilt on each request: the wizard is created again, then the
 * models sent back by the client are written into its steps one after the other, the steps with
 * a validation being validated again (which adds the steps that follow them).
 */
public final class UxBuilderWizards {

    /**
     * Validates the step at that index; replay calls it only for the steps asking for it, in step
     * order.
     */
    @FunctionalInterface
    public interface Validator {
        UxBuilderWizardValidation validate(int step);
    }

    private UxBuilderWizards() {
    }

    /**
     * The models of the steps ("models" parameter: one model, or null, per step).
     */
    @SuppressWarnings("unchecked")
    public static List<UxModel> parseModels(UxServerRequestParams params) throws UxQueryParserException {
        Object value = params.getExistingParameter("models");
        // Anything other than a list is rejected as a type mismatch of the "models" parameter.
        if (!(value instanceof List<?> values)) {
            throw new UxQueryParserException(UxErrorCode.PARAM_TYPE_MISMATCH, "models", value.getClass().getSimpleName(), "list");
        }
        List<UxModel> models = new ArrayList<>();
        for (Object item : values) {
            // An item that is not a map with a string "type" stays in the list as null, so each
            // model keeps the index of its step.
            if (item instanceof Map<?, ?> map && map.get("type") instanceof String type) {
                Object revNumber = map.get("revNumber");
                Object modelValues = map.get("values");
                // A missing or non-numeric revNumber becomes -1, and values that are not a map
                // become null.
                models.add(UxModel.create(type, revNumber instanceof Number number ? number.intValue() : -1,
                    modelValues instanceof Map ? (Map<String, Object>) modelValues : null));
            } else {
                models.add(null);
            }
        }
        return models;
    }

    /**
     * Writes the models into the steps up to the active one, validating the steps asking for it.
     *
     * @return the validation of the active step (null when it has none)
     */
    @Nullable
    public static UxBuilderWizardValidation replay(UxQueryContext context, UxBuilderWizard wizard, List<UxModel> models, int activeStep, Validator validator) {
        UxModeTypeRepository repository = context.getUxModelTypeRepository();
        UxBuilderWizardValidation validation = null;
        // The size is read again on each turn, so the steps a validation adds are replayed in the
        // same loop; steps past activeStep are left untouched.
        for (int step = 0; step <= activeStep && step < wizard.getSteps().size(); step++) {
            UxBuilderWizardStep wizardStep = wizard.getSteps().get(step);
            // With fewer models than steps, the missing ones count as null and the step keeps its
            // server model.
            UxModel model = step < models.size() ? models.get(step) : null;
            // A step with no server model ignores the client model.
            if (model != null && wizardStep.getModel() != null) {
                repository.applyToServerModel(context, model, wizardStep.getModel());
            }
            if (wizardStep.isWithValidation()) {
                validation = validator.validate(step);
                wizard.applyValidation(validation);
            } else {
                // Reset so that the validation of an earlier step is never returned for an active
                // step without one.
                validation = null;
            }
        }
        return validation;
    }

    /**
     * Describes every step of the wizard, not only those up to activeStep; the title is null when
     * the wizard has no props.
     */
    public static UxBuilderWizardReplyPayload payload(UxQueryContext context, UxBuilderWizard wizard, int activeStep,
                                                      @Nullable UxBuilderWizardValidation validation,
                                                      @Nullable UxAction validate, @Nullable UxAction save) {
        UxBabylonService babylon = context.getUxBabylonService();
        UxModeTypeRepository repository = context.getUxModelTypeRepository();
        List<UxBuilderWizardReplyPayload.Step> steps = new ArrayList<>();
        for (UxBuilderWizardStep step : wizard.getSteps()) {
            UxModel model = step.getModel() != null ? repository.convertToUxModel(context, -1, null, step.getModel()) : null;
            steps.add(new UxBuilderWizardReplyPayload.Step(step.getTag(), babylon.translate(step.getTag()), model, step.isWithValidation(),
                step.canGoBack(), step.canGoNext(), step.canFinish(), step.isWithTitle()));
        }
        UxBuilderWizardProps props = wizard.getProps();
        String title = props != null ? babylon.translate(props.getTitleTag()) : null;
        // The use-case title is that of the validation of the active step, null when there is
        // none.
        return new UxBuilderWizardReplyPayload(title, steps, activeStep, validation != null ? validation.getUseCaseTitle() : null, validate, save);
    }
}
