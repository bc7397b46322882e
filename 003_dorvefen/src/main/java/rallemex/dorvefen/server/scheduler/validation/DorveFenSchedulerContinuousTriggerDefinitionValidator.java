package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerContinuousTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorException;

import org.jetbrains.annotations.Nullable;

/**
 * A job run again as soon as done: its initial delay, time unit and excluded period (if any).
 */
public class DorveFenSchedulerContinuousTriggerDefinitionValidator
		extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerContinuousTriggerDefinition>
{
	@Override
	protected void doValidate(DorveFenSchedulerDefinitionValidationContext context,
			@Nullable DorveFenSchedulerJobDefinition owner, DorveFenSchedulerContinuousTriggerDefinition me)
	{
		// The common trigger checks run first, then the fields of this kind.
		super.doValidate(context, owner, me);

		// A zero initial delay passes. Only a negative one is reported, with its value.
		if (me.getInitialDelay() < 0)
		{
			context.addError(DorveFenSchedulerContinuousTriggerDefinition.INITIAL_DELAY, DorveFenSchedulerDefinitionErrorCode.PERIOD_INVALID, me.getInitialDelay());
		}
		validateNotNullField(context, DorveFenSchedulerContinuousTriggerDefinition.TIME_UNIT, me.getTimeUnit());
		// The excluded period is checked by computing it. Its error is recorded under EXCLUDING,
		// so validation goes on and collects every problem.
		try
		{
			me.getValidatedExcluding();
		}
		catch (DorveFenSchedulerDefinitionErrorException ex)
		{
			context.addError(DorveFenSchedulerContinuousTriggerDefinition.EXCLUDING, ex.getError());
		}
	}
}
