/*
 * Base for trigger definition validators, typed by the trigger model they check and owned by a job
 * definition. Its doValidate adds nothing, so subclasses call it first and then add their own
 * checks. The two helpers record range errors for clock fields on the context, so validation
 * carries on to later fields instead of stopping.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.property.CdProperty;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenSchedulerTriggerDefinitionValidator<MODEL extends DorveFenSchedulerTriggerDefinition>
		extends DorveFenSchedulerAbstractDefinitionValidator<DorveFenSchedulerJobDefinition, MODEL>
{
	@Override
	protected void doValidate(DorveFenSchedulerDefinitionValidationContext context,
			@Nullable DorveFenSchedulerJobDefinition owner, MODEL me)
	{
	}
	
	protected void validateHours(DorveFenSchedulerDefinitionValidationContext context, CdProperty property, int hours)
	{
		// Accepts 0 through 23 inclusive, so 24 or -1 each add HOURS_INVALID carrying the rejected
		// value.
		if (hours < 0 || hours > 23)
		{
			context.addError(property, DorveFenSchedulerDefinitionErrorCode.HOURS_INVALID,
					new Serializable[] { Integer.valueOf(hours) });
		}
	}
	
	protected void validateMinutes(DorveFenSchedulerDefinitionValidationContext context, CdProperty property, int minutes)
	{
		// Same pattern for minutes: 0 through 59 pass, and 60 yields MINUTES_INVALID with 60 as
		// its argument.
		if (minutes < 0 || minutes > 59)
		{
			context.addError(property, DorveFenSchedulerDefinitionErrorCode.MINUTES_INVALID,
					new Serializable[] { Integer.valueOf(minutes) });
		}
	}
}
