package rallemex.dorvefen.ux.builder.queries.wizard;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A wizard as shown by the client: its steps (each with the model it edits), the active step and
 * the actions validating a step and saving the wizard. The client sends back the models of the
 * steps with both actions.
 */
@SuppressWarnings("unused")
public class UxBuilderWizardReplyPayload extends UxReplyPayload {

    /**
     * One step as shown by the client; model is null for a step with nothing to edit.
     */
    public static class Step implements UxSerializable {
        private final String tag;
        private final String caption;
        @Nullable private final UxModel model;
        private final boolean withValidation;
        private final boolean canGoBack;
        private final boolean canGoNext;
        private final boolean canFinish;
        private final boolean withTitle;

        /**
         * The flags are passed as given; each one is sent to the client with the step.
         */
        public Step(String tag, String caption, @Nullable UxModel model, boolean withValidation, boolean canGoBack, boolean canGoNext, boolean canFinish,
                    boolean withTitle) {
            this.tag = tag;
            this.caption = caption;
            this.model = model;
            this.withValidation = withValidation;
            this.canGoBack = canGoBack;
            this.canGoNext = canGoNext;
            this.canFinish = canFinish;
            this.withTitle = withTitle;
        }
    }

    @Nullable private final String title;
    private final List<Step> steps;
    /**
     * Index into steps of the step the client shows.
     */
    private final int activeStep;
    @Nullable private final String useCaseTitle;
    /**
     * Either action may be null, as the wizard kind may offer none.
     */
    @Nullable private final UxAction validate;
    @Nullable private final UxAction save;

    public UxBuilderWizardReplyPayload(@Nullable String title, List<Step> steps, int activeStep, @Nullable String useCaseTitle,
                                       @Nullable UxAction validate, @Nullable UxAction save) {
        this.title = title;
        // The client sends back one model per step, in this order, with validate and save.
        this.steps = steps;
        this.activeStep = activeStep;
        this.useCaseTitle = useCaseTitle;
        this.validate = validate;
        this.save = save;
    }
}
