package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.validation.OlapValidator;

/**
 * A scheduler definition (file, job, trigger) and the validator checking it in its parent.
 */
public interface DorveFenSchedulerDefinitionValidationEnabled<PARENT, ME> {

    /**
     * The validator receives the parent, so checks can depend on the owning definition.
     */
    OlapValidator<DorveFenSchedulerDefinitionValidationContext, PARENT, ME> getValidator();
}
