/*
 * Validates a trigger that runs within a daily window of hours: each bound goes through the
 * inherited validateHours, and the start hour must be strictly less than the end hour.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyHoursTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerDailyHoursTriggerDefinitionValidator
        extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerDailyHoursTriggerDefinition> {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerJobDefinition owner,
            final DorveFenSchedulerDailyHoursTriggerDefinition me) {

        // Validate
        super.doValidate(context, owner, me);

        // Validate start hour
        final int start = me.getStartTimeHour();
        validateHours(context, DorveFenSchedulerDailyHoursTriggerDefinition.START_TIME_HOUR, start);

        // Validate end hour
        final int end = me.getEndTimeHour();
        validateHours(context, DorveFenSchedulerDailyHoursTriggerDefinition.END_TIME_HOUR, end);

        // Validate start < end
        if (start >= end) {
            context.addError(DorveFenSchedulerDailyHoursTriggerDefinition.START_TIME_HOUR,
                    DorveFenSchedulerDefinitionErrorCode.START_END_INCONSISTENCY, start, end);
        }
    }
}
