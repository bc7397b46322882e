/*
 * Validates a daily trigger: an optional comma-separated list of day-of-month integers and a
 * required "H:M" time. These are the same values the days-of-month time generator later consumes;
 * that generator throws on a zero day, which is why zero is caught here.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerDailyTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import org.jetbrains.annotations.Nullable;

public class DorveFenSchedulerDailyTriggerDefinitionValidator
        extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerDailyTriggerDefinition> {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerJobDefinition owner,
            final DorveFenSchedulerDailyTriggerDefinition me) {

        // Validate
        super.doValidate(context, owner, me);

        //
        // Validate days of month (if any)
        //

        if (CdStringUtils.isNotEmpty(me.getDaysOfMonth())) {
            final String days = me.getDaysOfMonth();

            // Syntax
            final String[] parts = days.split(",");
            if ((parts == null) || (parts.length <= 0)) {
                // NO: NON empty string
            } else {
                // Values
                try {
                    for (String part : parts) {
                        // Constraints checked at runtime
                        final int val = Integer.parseInt(part);
                        // Only zero is rejected here, and the break stops at the first zero, so
                        // one error is recorded per string.
                        if (val == 0) {
                            context.addError(DorveFenSchedulerDailyTriggerDefinition.DAYS_OF_MONTH,
                                    DorveFenSchedulerDefinitionErrorCode.DAYS_OF_MONTH_INVALID, days);
                            break;
                        }
                    }
                } catch (NumberFormatException ex) {
                    context.addError(DorveFenSchedulerDailyTriggerDefinition.DAYS_OF_MONTH,
                            DorveFenSchedulerDefinitionErrorCode.DAYS_OF_MONTH_INVALID, days);
                }
            }
        }

        //
        // Validate time
        //

        if (validateNotBlankField(context, DorveFenSchedulerDailyTriggerDefinition.TIME_HOUR_MINUTE, me.getTimeHourMinute())) {
            final String time = me.getTimeHourMinute();

            // Validate Syntax (format) for the time hour minute
            final String[] parts = time.split(":");
            if ((parts == null) || (parts.length != 2)) {
                context.addError(DorveFenSchedulerDailyTriggerDefinition.TIME_HOUR_MINUTE,
                        DorveFenSchedulerDefinitionErrorCode.HOURS_MINUTES_INVALID, time);
            } else {
                try {
                    // Hour
                    final String hours = parts[0];
                    // A non-numeric hour such as "ab" throws NumberFormatException, so the minute
                    // is never checked and one HOURS_MINUTES_INVALID is recorded.
                    final int h = Integer.valueOf(hours);
                    validateHours(context, DorveFenSchedulerDailyTriggerDefinition.TIME_HOUR_MINUTE, h);
                    // Minute
                    final String minutes = parts[1];
                    final int m = Integer.valueOf(minutes);
                    validateMinutes(context, DorveFenSchedulerDailyTriggerDefinition.TIME_HOUR_MINUTE, m);
                } catch (NumberFormatException ex) {
                    context.addError(DorveFenSchedulerDailyTriggerDefinition.TIME_HOUR_MINUTE,
                            DorveFenSchedulerDefinitionErrorCode.HOURS_MINUTES_INVALID, time);
                }
            }
        }
    }
}
