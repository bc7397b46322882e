/*
 * Turns a cron expression sent by the client into a readable preview of its upcoming fire times.
 * executeQuery builds a Quartz cron trigger from the expression, validates it, and hands it to
 * createSchedule, which walks fire times forward from the current moment. Every outcome is
 * returned as a successful reply wrapping a list of strings, including a missing or invalid
 * expression. Errors therefore reach the user as translated schedule lines, not as a failed
 * request.
 */
package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.spi.OperableTrigger;

public class UxCronQuery extends UxAbstractSchedulerQuery {

  /**
   * Raw expression from the request. It may be null or empty, and executeQuery reports both cases
   * as a missing expression.
   */
  @Nullable
  private final String expression;

  protected UxCronQuery(
      UxQueryMeta meta,
      OlapRequestId requestId,
      @Nullable String expression) {
    super(meta, requestId);
    this.expression = expression;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxBabylonService babylon = queryContext.getUxBabylonService();

    List<String> schedule = new ArrayList<>();
    if (expression == null || CdStringUtils.isEmpty(expression)) {
      schedule.add(babylon.translate("cronExpressionMissing"));
    } else {
      try {
        // The identity and job names are only what the trigger builder needs. The trigger is not
        // handed to any scheduler here and is used only to compute fire times.
        CronScheduleBuilder cronScheduleBuilder = CronScheduleBuilder.cronSchedule(expression);
        TriggerBuilder<CronTrigger> builder = TriggerBuilder.newTrigger()
            .withIdentity("ic3-quartz-trigger", "ic3")
            .withSchedule(cronScheduleBuilder)
            .forJob("ic3-quartz-job");
        CronTrigger cronTrigger = builder.build();

        // The cast to OperableTrigger gives access to validate(), so the built trigger is checked
        // before any fire time is computed.
        OperableTrigger trigger = (OperableTrigger) cronTrigger;
        trigger.validate();

        schedule.addAll(createSchedule(babylon, trigger));
      } catch (SchedulerException ex) {
        OlapLoggers.SCHEDULER.error("[SCHEDULER] cron expression [" + expression + "] error", ex);
        schedule.add(babylon.translate("cronExpressionError", ex.getMessage()));
      } catch (RuntimeException ex) {
        OlapLoggers.SCHEDULER.error("[SCHEDULER] cron expression [" + expression + "] error", ex);
        String message = ex.getMessage();
        Throwable cause = ex.getCause();
        if (cause != null) {
          message = cause.getMessage();
        }

        schedule.add(babylon.translate("cronExpressionError", message));
      }
    }

    return UxReply.actionSuccess(new UxCronSchedule(schedule));
  }

  private List<String> createSchedule(UxBabylonService babylon, OperableTrigger trigger) {
    List<String> schedule = new ArrayList<>();

    // Starts from now and feeds each fire time back in as the next starting point, collecting at
    // most 100 entries. A null result means the trigger has no further fire times.
    Date next = new Date();
    boolean terminated = false;
    for (int dd = 0; dd < 100; dd++) {
      next = trigger.getFireTimeAfter(next);
      if (next == null) {
        terminated = true;
        break;
      }
      // Dates are rendered with Date.toString, so they appear in the JVM default time zone.
      schedule.add(next.toString());
    }

    // After 100 entries the loop cannot tell whether the schedule stops there, so one more lookup
    // picks the marker. A trigger with exactly 100 remaining fire times gives 100 dates plus the
    // end marker. A trigger that keeps firing gives 100 dates plus the continued marker.
    if (!terminated) {
      if (trigger.getFireTimeAfter(next) == null) {
        terminated = true;
      }
    }
    if (!terminated) {
      schedule.add(babylon.translate("cronExpressionContd"));
    } else {
      schedule.add(babylon.translate("cronExpressionEnd"));
    }

    return schedule;
  }
}
