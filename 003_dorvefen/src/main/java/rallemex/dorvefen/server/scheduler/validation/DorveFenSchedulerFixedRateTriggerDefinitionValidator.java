/*
 * Validates a fixed-rate trigger definition. It first runs the base trigger checks, then records
 * an error when the period is not positive and another when the time unit is null, adding each to
 * the shared validation context instead of throwing.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerFixedRateTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerFixedRateTriggerDefinitionValidator
		extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerFixedRateTriggerDefinition>
{
	@Override
	protected void doValidate(DorveFenSchedulerDefinitionValidationContext context,
			@Nullable DorveFenSchedulerJobDefinition owner, DorveFenSchedulerFixedRateTriggerDefinition me)
	{
		super.doValidate(context, owner, me);
		
		int period = me.getPeriod();
		// Zero is rejected too, so a period of 0 or -5 is reported with that value as the error
		// argument.
		if (period <= 0)
		{
			context.addError(DorveFenSchedulerFixedRateTriggerDefinition.PERIOD,
					DorveFenSchedulerDefinitionErrorCode.PERIOD_INVALID, new Serializable[] { Integer.valueOf(period) });
		}
		validateNotNullField(context, DorveFenSchedulerFixedRateTriggerDefinition.TIME_UNIT, me.getTimeUnit());
	}
}
