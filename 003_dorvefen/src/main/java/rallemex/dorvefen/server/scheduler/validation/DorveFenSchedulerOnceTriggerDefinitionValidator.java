package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnceTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import org.jetbrains.annotations.Nullable;

/**
 * A job run once: a delay (not negative) and its time unit.
 */
public class DorveFenSchedulerOnceTriggerDefinitionValidator
		extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerOnceTriggerDefinition>
{
	@Override
	protected void doValidate(DorveFenSchedulerDefinitionValidationContext context,
			@Nullable DorveFenSchedulerJobDefinition owner, DorveFenSchedulerOnceTriggerDefinition me)
	{
		super.doValidate(context, owner, me);

		// A zero delay passes. Only a negative delay is reported, with its value, under DELAY.
		if (me.getDelay() < 0)
		{
			context.addError(DorveFenSchedulerOnceTriggerDefinition.DELAY, DorveFenSchedulerDefinitionErrorCode.PERIOD_INVALID, me.getDelay());
		}
		// Both checks always run, so one pass lists every error of this trigger.
		validateNotNullField(context, DorveFenSchedulerOnceTriggerDefinition.TIME_UNIT, me.getTimeUnit());
	}
}
