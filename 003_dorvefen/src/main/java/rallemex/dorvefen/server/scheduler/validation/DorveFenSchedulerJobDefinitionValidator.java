package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerDefinition;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * Checks the fields common to all the jobs (UUID, trigger) and the trigger of the job.
 */
public class DorveFenSchedulerJobDefinitionValidator<JOB extends DorveFenSchedulerJobDefinition>
        extends DorveFenSchedulerAbstractDefinitionValidator<DorveFenSchedulerDefinition, JOB> {

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerDefinition owner,
            final JOB me) {

        validateNotBlankField(context, DorveFenSchedulerJobDefinition.UUID_, me.getUuid());

        final DorveFenSchedulerTriggerDefinition trigger = me.getTrigger();
        // A missing trigger is reported here once. The null check below only skips validating it.
        validateNotNullField(context, DorveFenSchedulerJobDefinition.TRIGGER, trigger);
        if (trigger != null) {
            // The trigger's own validator runs with this job as its parent, so trigger checks can
            // read job fields such as the data-changed schema.
            final DorveFenSchedulerAbstractDefinitionValidator validator = (DorveFenSchedulerAbstractDefinitionValidator) trigger.getValidator();
            validator.validate(context, me, trigger);
        }
    }
}
