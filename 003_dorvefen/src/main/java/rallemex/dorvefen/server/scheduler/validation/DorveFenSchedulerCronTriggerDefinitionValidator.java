/*
 * Validates a cron trigger by building a Quartz CronTrigger from its expression and calling
 * validate on it. When this succeeds, the built trigger is stored on the definition. Any failure
 * becomes a CRON_EXPRESSION_INVALID error carrying the expression and a message.
 */
package rallemex.dorvefen.server.scheduler.validation;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerJobDefinition;
import rallemex.dorvefen.server.scheduler.definition.trigger.DorveFenSchedulerCronTriggerDefinition;
import rallemex.dorvefen.server.scheduler.errors.DorveFenSchedulerDefinitionErrorCode;

import org.jetbrains.annotations.Nullable;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.spi.OperableTrigger;

public class DorveFenSchedulerCronTriggerDefinitionValidator
        extends DorveFenSchedulerTriggerDefinitionValidator<DorveFenSchedulerCronTriggerDefinition> {
    //-----------------------------------
    // Class implementation : OlapValidator
    //-----------------------------------

    @Override
    protected void doValidate(
            final DorveFenSchedulerDefinitionValidationContext context,
            final @Nullable DorveFenSchedulerJobDefinition owner,
            final DorveFenSchedulerCronTriggerDefinition me) {

        // Validate
        super.doValidate(context, owner, me);

        // Validate cron expression
        final String cronExpression = me.getExpression();
        // Null is reported here; building the trigger below is attempted only when
        // CdStringUtils.isNotEmpty accepts the expression.
        validateNotNullField(context, DorveFenSchedulerCronTriggerDefinition.EXPRESSION, cronExpression);
        if (CdStringUtils.isNotEmpty(cronExpression)) {
            try {
                // A bad cron syntax makes Quartz throw a RuntimeException wrapping the parse
                // error; it is handled in the second catch.
                final CronScheduleBuilder builder1 = CronScheduleBuilder.cronSchedule(cronExpression);
                // Fixed identity and job names are used because only the schedule matters for the
                // check.
                final TriggerBuilder<CronTrigger> builder2 = TriggerBuilder.newTrigger()
                        .withIdentity("ic3-quartz-trigger", "ic3")
                        .withSchedule(builder1)
                        .forJob("ic3-quartz-job");
                final CronTrigger cronTrigger = builder2.build();
                final OperableTrigger trigger = (OperableTrigger) cronTrigger;
                trigger.validate(); // throws a SchedulerException if wrong cron expression
                // Reached only after validate succeeds, so the definition never holds a trigger
                // that failed the check.
                me.setQuartzTrigger(trigger);
            } catch (SchedulerException ex) {
                context.addError(DorveFenSchedulerCronTriggerDefinition.EXPRESSION,
                        DorveFenSchedulerDefinitionErrorCode.CRON_EXPRESSION_INVALID, cronExpression, ex.getMessage());
            } catch (RuntimeException ex) {
                String message = ex.getMessage();
                final Throwable cause = ex.getCause();
                // The cause's message is preferred when there is one, since it carries the parse
                // error's text.
                if (cause != null) {
                    message = cause.getMessage();
                }
                context.addError(DorveFenSchedulerCronTriggerDefinition.EXPRESSION,
                        DorveFenSchedulerDefinitionErrorCode.CRON_EXPRESSION_INVALID, cronExpression, message);
            }
        }
    }
}
