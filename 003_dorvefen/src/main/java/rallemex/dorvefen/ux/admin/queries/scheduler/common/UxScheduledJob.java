/*
 * Read-only snapshot of a scheduled job for display: its status, the next fire time in
 * milliseconds and as formatted text, the latest request id, and any errors. The static create
 * method derives all of these from a server scheduler job. The four CdReadProperty constants
 * expose fields by name with field access, so their strings must match the field names.
 */
package rallemex.dorvefen.ux.admin.queries.scheduler.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerJob;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.utils.UxUtils;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxScheduledJob {

  public static final CdProperty STATUS =
      new CdReadProperty(UxScheduledJob.class, "status", CdProperty.Access.FIELD);

  public static final CdProperty NEXT_TRIGGER_TIME =
      new CdReadProperty(UxScheduledJob.class, "nextTriggerTime", CdProperty.Access.FIELD);

  public static final CdProperty LATEST_REQUEST_UUID =
      new CdReadProperty(UxScheduledJob.class, "latestRequestUUID", CdProperty.Access.FIELD);

  public static final CdProperty ERRORS =
      new CdReadProperty(UxScheduledJob.class, "errors", CdProperty.Access.FIELD);

  /**
   * Together with nextTriggerTimeMS set to -1, marks that there is no next fire time. create uses
   * this for a disabled job and for a done job.
   */
  private final UxScheduledJobStatus status;
  private final long nextTriggerTimeMS;
  private final String nextTriggerTime;
  @Nullable
  private final String latestRequestUUID;
  @Nullable
  private final UxValidationResult errors;

  /**
   * Sets every field to null or -1, so unlike the public constructors it gives the snapshot no
   * status.
   */
  private UxScheduledJob() {
    this.status = null;
    this.nextTriggerTimeMS = -1L;
    this.nextTriggerTime = null;
    this.latestRequestUUID = null;
    this.errors = null;
  }

  /**
   * Shortcut for a job with no schedule: next time -1 shown as "-", and no request id and no
   * errors.
   */
  public UxScheduledJob(UxScheduledJobStatus status) {
    this(status, -1L, "-", null, null);
  }

  public UxScheduledJob(
      UxScheduledJobStatus status,
      long nextTriggerTimeMS,
      String nextTriggerTime,
      @Nullable String latestRequestUUID,
      @Nullable UxValidationResult errors) {
    this.status = status;
    this.nextTriggerTimeMS = nextTriggerTimeMS;
    this.nextTriggerTime = nextTriggerTime;
    this.latestRequestUUID = latestRequestUUID;
    this.errors = errors;
  }

  public static UxScheduledJob create(UxQueryContext context, @Nullable DorveFenSchedulerJob job) {
    // A null job means nothing is scheduled, and it is reported as DISABLED.
    if (job == null) {
      return new UxScheduledJob(UxScheduledJobStatus.DISABLED);
    }

    UxScheduledJobStatus status = job.isDone() ? UxScheduledJobStatus.DONE : UxScheduledJobStatus.ENABLED;

    // A done job has no next fire time, so the value is -1 and triggerTime is null, which is what
    // formatNextTimeServer then receives. For a live job, the millisecond value is kept as is and
    // is also wrapped in a Date for formatting.
    long triggerTimeMS = !job.isDone() ? job.getNextScheduledTimeMS() : -1L;
    Date triggerTime = triggerTimeMS != -1L ? new Date(triggerTimeMS) : null;
    String nextTriggerTime = UxUtils.formatNextTimeServer(context.getUxBabylonService(), triggerTime);

    String latestRequestUUID = job.getLatestRequestUuid();

    List<OlapContextualError> contextualErrors = job.getErrors();
    // Errors are turned into a validation result only when the job reports at least one. A null or
    // empty list leaves errors null.
    UxValidationResult errors = contextualErrors != null && !contextualErrors.isEmpty()
        ? UxUtils.setupValidationResult(context, context.getOlapBabylonService(), contextualErrors)
        : null;

    return new UxScheduledJob(status, triggerTimeMS, nextTriggerTime, latestRequestUUID, errors);
  }

  public UxScheduledJobStatus getStatus() {
    return status;
  }

  @Nullable
  public String getLatestRequestUUID() {
    return latestRequestUUID;
  }

  public long getNextTriggerTimeMS() {
    return nextTriggerTimeMS;
  }

  public String getNextTriggerTime() {
    return nextTriggerTime;
  }

  /**
   * False when no validation result was stored, and also when the stored result reports no errors.
   */
  public boolean hasErrors() {
    return errors != null && errors.hasErrors();
  }
}
