package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerOnDataChangedTriggerDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * A job run when the data of a schema changed: the job must name its schema.
 */
public class DorveFenSchedulerOnDataChangedTriggerDefinitionValidator
		extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerOnDataChangedTriggerDefinition>
{
	@Override
	protected void doValidate(DorveFenSchedulerDefinitionValidationContext context,
			@Nullable DorveFenSchedulerJobDefinition owner, DorveFenSchedulerOnDataChangedTriggerDefinition me)
	{
		super.doValidate(context, owner, me);

		// The schema is held by the owning job, not the trigger. With no owner it cannot be
		// checked. The error is filed under the job's TRIGGER field.
		if (owner != null)
		{
			validateNotBlankField(context, DorveFenSchedulerJobDefinition.TRIGGER, owner.getSchemaForOnDataChanged());
		}
	}
}
