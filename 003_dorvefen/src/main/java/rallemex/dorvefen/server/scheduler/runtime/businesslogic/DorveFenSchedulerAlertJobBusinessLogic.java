/*
 * Runs one scheduled alert. It sends the alert query to the engine, waits for the reply, turns the
 * reply into a run result, and then sends notifications. A failed evaluation mails the error
 * recipients. A fired alert either mails the normal recipients directly or first prints a report
 * to PDF and attaches it. There are two PDF paths: the V8 report path and the older report path.
 * Each checks that the report can be read under the job's role, builds a print job from the
 * configured paper size, and sends an error notification instead when any step fails. Shared state
 * is only the job definition and the internal principal, both fixed in the constructor.
 */
package rallemex.dorvefen.server.scheduler.runtime.businesslogic;

import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.embedded.DorveFenEngine;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.base.shared.comm.GwtCancelledReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtExceptionReply;
import rallemex.dorvefen.gwt.base.shared.comm.GwtReply;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQuery;
import rallemex.dorvefen.gwt.shared.portlets.qeditor.command.GwtEvalAlertQueryResult;
import rallemex.dorvefen.notification.IOlapNotificationListener;
import rallemex.dorvefen.notification.OlapNotificationService;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.principal.OlapInternalPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.gvi.request.report.GviPrintParams;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromClient;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportBatchJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSize;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.server.scheduler.definition.DorveFenSchedulerAlertJobDefinition;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerAlertJobRunInfo;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerJobBusinessLogic;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerJobRunInfo;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Scheduler logic for alert jobs. Each call to run evaluates the alert once and sends the
 * resulting notification, so one instance can serve repeated runs.
 */
public class DorveFenSchedulerAlertJobBusinessLogic implements DorveFenSchedulerJobBusinessLogic<DorveFenSchedulerAlertJobDefinition> {
  /**
   * Source of every setting used here: names, recipients, report paths, page layout and timeouts.
   */
  private final DorveFenSchedulerAlertJobDefinition jobDefinition;
  /**
   * Internal identity under which the alert query, report lookups and print jobs run.
   */
  private final OlapPrincipal principal;

  /**
   * The tenant may be null. It is passed unchanged into the principal, and every later engine call
   * that needs a tenant reads it back from there.
   */
  public DorveFenSchedulerAlertJobBusinessLogic(DorveFenEngine engine, @Nullable OlapTenant tenant, DorveFenSchedulerAlertJobDefinition jobDefinition) {
    this.jobDefinition = jobDefinition;

    String role = jobDefinition.getRoleName();
    Locale locale = jobDefinition.getLocale();

    // A definition without a role runs as "administrator". For example, a null role and locale
    // en_US give a principal whose role name is "administrator" and whose locale is en_US.
    this.principal = new OlapInternalPrincipal(tenant, "dorveFen", role == null ? "administrator" : role, locale);
  }

  @Override
  public DorveFenSchedulerKind kind() {
    return DorveFenSchedulerKind.ALERTS;
  }

  @Override
  public DorveFenSchedulerAlertJobDefinition getJobDefinition() {
    return this.jobDefinition;
  }

  @Override
  public boolean isLoadingSchema(File backups, File factory) {
    return false;
  }

  @Override
  public DorveFenSchedulerJobRunInfo run(DorveFenEngine engine) {
    DorveFenSchedulerAlertJobRunInfo res = evalAlertMdxExpression(engine);

    // The error check comes before the alerted check, so a failed run only ever sends the error
    // notification.
    if (res.isOnError()) {
      alertMdxEvaluationOnErrorSafe(engine, res);
    }
    else {
      if (res.isAlerted()) {
        alertMdxEvaluationOnSuccessSafe(engine, res);
      }
    }

    return res;
  }

  /**
   * Wraps the evaluation so that a RuntimeException becomes a failure result instead of escaping
   * run. The completion log in finally is written on both the normal and the exceptional path.
   */
  private DorveFenSchedulerAlertJobRunInfo evalAlertMdxExpression(DorveFenEngine engine) {
    long startTimeMs = System.currentTimeMillis();

    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(this.kind().logName() + " starting " + "[schema:" + schemaName + "] [alert:" + alertName + "] " + this.jobDefinition.getDescription());
    }

    try {
      DorveFenSchedulerAlertJobRunInfo res = this.evalAlertMdxExpressionUnsafe(engine, startTimeMs);

      return res;
    }
    catch (RuntimeException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] unexpected error", ex);

      // The request object is created inside the inner method and is not reachable here, so "n/a"
      // is used as the request id.
      return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, "n/a", "unexpected error:" + ex.getMessage());
    }
    finally {
      if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
        OlapLoggers.SCHEDULER.info(this.kind().logName() + " completed " + "[schema:" + schemaName + "] [alert:" + alertName + "]");
      }
    }
  }

  /**
   * Builds the alert query from the definition and blocks until the engine replies. The reply is
   * then mapped to a success (alerted or not) or a failure carrying a message that the error
   * notification will quote.
   */
  private DorveFenSchedulerAlertJobRunInfo evalAlertMdxExpressionUnsafe(DorveFenEngine engine, long startTimeMs) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();
    String alertStatement = this.jobDefinition.getAlertStatement();
    String alertCubeName = this.jobDefinition.getAlertCubeName();
    // This is the definition's raw role, which may be null. The constructor's "administrator"
    // default applies only to the principal.
    String roleName = this.jobDefinition.getRoleName();
    Locale locale = this.jobDefinition.getLocale();
    // A null locale gives a null locale name. Otherwise Locale.toString is used, for example
    // "fr_FR" for French as used in France.
    String localeName = locale != null ? locale.toString() : null;

    GwtEvalAlertQuery request = new GwtEvalAlertQuery(roleName, localeName, schemaName, alertName, alertStatement, alertCubeName);
    // The query runs for the principal's tenant, which is the tenant given to the constructor.
    GwtReply reply = engine.submitAndWaitGwtRequest(request, this.principal.getTenant());

    // A cancelled query counts as a success that did not fire, so run sends no notification at
    // all.
    if (reply instanceof GwtCancelledReply) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] processing cancelled");

      return DorveFenSchedulerAlertJobRunInfo.success(startTimeMs, request.getClientUUID(), false);
    }
    else if (reply instanceof GwtExceptionReply error) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] processing error \n" + error.getInfo());

      return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Alert (" + this.jobDefinition.getAlertName() + ") processing error \n" + error.getInfo());
    }

    // Only a GwtEvalAlertQueryResult payload is understood. A null payload or any other type falls
    // to the final else branch.
    GwtInfo payload = reply.getPayload();
    if (payload instanceof GwtEvalAlertQueryResult result) {
      GwtEvalAlertQueryResult.Kind rKind = result.kind();

      switch (rKind) {
        case OK:
          // This is the only branch where the alerted flag can come back true and lead to a
          // success notification.
          return DorveFenSchedulerAlertJobRunInfo.success(startTimeMs, request.getClientUUID(), result.isAlerted());

        // A schema that is not loaded is treated as "nothing to report" instead of an error, so
        // the run is skipped quietly.
        case SCHEMA_NOT_LOADED:
          return DorveFenSchedulerAlertJobRunInfo.success(startTimeMs, request.getClientUUID(), false);

        case MISSING_SCHEMA:
          return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Schema unknown : " + this.jobDefinition.getSchemaName());

        case MISSING_ALERT:
          return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Alert unknown : " + this.jobDefinition.getAlertName());

        // The cube error detail falls back to fixed text when it is empty. For example, a null
        // error yields "Cube error : no detail available.".
        case MISSING_CUBE: {
          String err = result.getError();
          if (CdStringUtils.isEmpty(err)) {
            err = "no detail available.";
          }

          return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Cube error : " + err);
        }

        // Any other result kind is logged and reported as a failure naming that kind.
        default:
          OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] unexpected result (" + rKind + ")");

          return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Unexpected result : " + rKind);
      }
    }
    else {
      // When the payload is null, the logged type name is empty.
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] unexpected result (" + (payload != null ? payload.getClass().getSimpleName() : "") + ")");

      return DorveFenSchedulerAlertJobRunInfo.failure(startTimeMs, request.getClientUUID(), "Internal error: unexpected alert result.");
    }
  }

  /**
   * Error notification path. It passes no listener, sets the error flag to true, uses the error
   * recipient list and sends no attachment.
   */
  private void alertMdxEvaluationOnErrorSafe(DorveFenEngine engine, DorveFenSchedulerAlertJobRunInfo res) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "alert evaluation failed " + "[schema:" + schemaName + "] [alert:" + alertName + "] ");
    }

    NotificationParams params = setupNotificationParamsOnError(res.getError());

    OlapNotificationService notificationService = engine.getNotificationService();
    notificationService.onAlert(null, true, params.toAddresses, params.subject, params.body, params.attachment, params.attachmentName);
  }

  /**
   * Only reached when the alert fired. It sends a plain notification or a PDF-backed one,
   * depending on the definition.
   */
  private void alertMdxEvaluationOnSuccessSafe(DorveFenEngine engine, DorveFenSchedulerAlertJobRunInfo res) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "alert evaluation succeeded " + "[schema:" + schemaName + "] [alert:" + alertName + "] " + "[value:" + res.isAlerted() + "]");
    }

    // Without a PDF report, the success recipients get the definition's subject and body with a
    // null attachment and attachment name.
    if (!this.jobDefinition.hasReportPdf()) {
      NotificationParams params = setupNotificationParamsOnSuccess(null, null);

      OlapNotificationService notificationService = engine.getNotificationService();
      notificationService.onAlert(null, false, params.toAddresses, params.subject, params.body, params.attachment, params.attachmentName);

      return;
    }

    // When both the V8 report and the older report are set, the V8 report takes precedence.
    if (CdStringUtils.isNotEmpty(this.jobDefinition.getV8ReportPdf())) {
      this.alertOnSuccessWithPdfSafeMF(engine, res);
    }
    else if (CdStringUtils.isNotEmpty(this.jobDefinition.getReportPdf())) {
      this.alertOnSuccessWithPdfSafe(engine, res);
    }
  }

  /**
   * V8 PDF path. It checks the dashboard, prints it through the print service, then notifies with
   * the printed attachment. Every failure, whether a missing report, no print service, a print
   * error or an exception, turns into an error notification.
   */
  private void alertOnSuccessWithPdfSafeMF(DorveFenEngine engine, DorveFenSchedulerAlertJobRunInfo res) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();
    String reportPdf = this.jobDefinition.getV8ReportPdf();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "alert generate PDF " + "[schema:" + schemaName + "] [alert:" + alertName + "] [value:" + res.isAlerted() + "] - " + reportPdf);
    }


    // The report must be readable under the principal's role before any print work starts.
    if (this.isReportMissingMF(engine, reportPdf)) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] missing report (" + reportPdf + ")");

      alertOnSuccessWithPdfErrorSafe(engine, "The report does not exist : " + reportPdf);

      return;
    }

    DorveFenPrintService printService = engine.getPrintService();
    // If no print service is available, the recipients get an error notification instead of a PDF.
    if (printService == null) {
      this.alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (no print server available)");

      return;
    }

    try {
      // Built from the definition's locale, so printing uses the same locale as the alert query.
      OlapBabylonService babylon = new OlapBabylonService(this.jobDefinition.getLocale());

      DorveFenRequestStatusManager requests = engine.getRequestStatusManager();

      // Links the print job to the evaluation's request id. A null id becomes "n/a" inside the job
      // setup.
      DorveFenPrintJob printJob = setupPrintJobMF(printService, res.getRequestUuid());
      DorveFenPrintJobResult printResult = printService.execute(babylon, requests, printJob);

      // On success, the same attachment goes both to the notification and to the listener. This
      // lets the listener delete a temporary file once the notification has finished.
      if (!printResult.isInError()) {
        Serializable attachement = printResult.getAttachmentContent();
        IOlapNotificationListener callback = new NotificationListener(schemaName, alertName, attachement);

        NotificationParams params = setupNotificationParamsOnSuccess(attachement, printResult.getAttachmentName());

        OlapNotificationService notificationService = engine.getNotificationService();
        notificationService.onAlert(callback, false, params.toAddresses, params.subject, params.body, params.attachment, params.attachmentName);

        return;
      }

      if (printResult.getHttpErrorCode() == 429) {
      }

      // When the print result carries no error text, a fixed message is used. For example: "Report
      // PDF generation failed (no additional information available)".
      String printError = printResult.getError();
      alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (" + (printError != null ? printError : "no additional information available") + ")");
    }
    catch (InterruptedException | RuntimeException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " alert generate PDF error " + "[schema:" + schemaName + "] [alert:" + alertName + "]", ex);

      // Renders the full stack trace into a string so that the error notification body can include
      // it.
      StringWriter str = new StringWriter();
      PrintWriter writer = new PrintWriter(str);
      ex.printStackTrace(writer);
      writer.flush();

      String stack = str.toString();

      alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (" + ex.getMessage() + ") \n" + stack);
    }
  }

  /**
   * Older-report counterpart of the V8 path. It checks a report definition instead of a dashboard
   * and builds a command-line print job. The error handling is the same.
   */
  private void alertOnSuccessWithPdfSafe(DorveFenEngine engine, DorveFenSchedulerAlertJobRunInfo res) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();
    String reportPdf = this.jobDefinition.getReportPdf();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "alert generate PDF " + "[schema:" + schemaName + "] [alert:" + alertName + "] [value:" + res.isAlerted() + "] - " + reportPdf);
    }


    // The same readability check as the V8 path, but it looks up a report definition.
    if (this.isReportMissing(engine, reportPdf)) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " " + "[schema:" + schemaName + "] [alert:" + alertName + "] missing report (" + reportPdf + ")");

      alertOnSuccessWithPdfErrorSafe(engine, "The report does not exist : " + reportPdf);

      return;
    }

    DorveFenPrintService printService = engine.getPrintService();
    if (printService == null) {
      this.alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (no print server available)");

      return;
    }

    try {
      OlapBabylonService babylon = new OlapBabylonService(this.jobDefinition.getLocale());

      DorveFenRequestStatusManager requests = engine.getRequestStatusManager();

      // Page size and orientation come from the older definition fields, not the V8 ones.
      DorveFenPrintJob printJob = setupPrintJob(printService, res.getRequestUuid());
      DorveFenPrintJobResult printResult = printService.execute(babylon, requests, printJob);

      // On success, the attachment is shared with the listener so that it can be cleaned up after
      // the notification.
      if (!printResult.isInError()) {
        Serializable attachement = printResult.getAttachmentContent();
        IOlapNotificationListener callback = new NotificationListener(schemaName, alertName, attachement);

        NotificationParams params = setupNotificationParamsOnSuccess(attachement, printResult.getAttachmentName());

        OlapNotificationService notificationService = engine.getNotificationService();
        notificationService.onAlert(callback, false, params.toAddresses, params.subject, params.body, params.attachment, params.attachmentName);

        return;
      }

      String printError = printResult.getError();
      this.alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (" + (printError != null ? printError : "no additional information available") + ")");
    }
    catch (InterruptedException | RuntimeException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " alert generate PDF error " + "[schema:" + schemaName + "] [alert:" + alertName + "]", ex);

      StringWriter str = new StringWriter();
      PrintWriter writer = new PrintWriter(str);
      ex.printStackTrace(writer);
      writer.flush();

      String stack = str.toString();

      this.alertOnSuccessWithPdfErrorSafe(engine, "Report PDF generation failed (" + ex.getMessage() + ") \n" + stack);
    }
  }

  /**
   * Returns true when the role is unknown, lacks dashboard-reader permission, or the dashboard
   * lookup throws a docs error. The fetched gizmo itself is not used; only whether it can be
   * loaded matters. Each true case is logged before returning.
   */
  private boolean isReportMissingMF(DorveFenEngine engine, String reportPath) {
    IOlapPermissionsService services = engine.getAuthorizationService();
    OlapRolePermissions role = services.getRolePermissions(this.principal.getRoleName());
    if (role == null) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " unexpected missing role [" + this.principal.getRoleName() + "]");

      return true;
    }

    OlapRoleApplicationPermissions perms = role.getApplicationPermissions();
    try {
      // Throws OlapRoleAuthorizationException when the role may not read reports or dashboards,
      // which then counts as missing.
      perms.assertReportDashboardReaderEnabled();

      // Overrides the shared context so that the lookup is made with isMF true and version
      // V_8_0_0. The base class returns false and null for these.
      IOlapDocsRequestContext repositoryContext = new OlapDocsRequestContext(this.principal, perms) {
        @Override
        public boolean isMF() {
          return true;
        }

        @Override
        public CdVersion getVersion() {
          return CdVersion.V_8_0_0;
        }
      };

      DorveFenServerApplicationContext appContext = engine.getApplicationContext();
      // The docs repository is resolved per tenant through a runtime context built from the engine
      // and the principal's tenant.
      OlapRuntimeContext rContext = OlapRuntimeContext.create(engine.getOlapEngineApplicationContext(), this.principal.getTenant());
      OlapDocsRepository docs = appContext.getDocsRepository(rContext);

      // Converts the logical report path into a repository path, then loads it as a dashboard
      // gizmo. Either call can throw OlapDocsErrorException.
      OlapPath namePath = docs.fromLogicalSimplePath(repositoryContext, reportPath);
      OlapDocsGizmosRepository gizmos = docs.asGizmosRepository(OlapDocsGizmoEntityType.DASHBOARD);
      gizmos.getGizmo(repositoryContext, namePath);
    }
    catch (OlapRoleAuthorizationException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " auth. error for role [" + this.principal.getRoleName() + "]", ex);

      return true;
    }
    catch (OlapDocsErrorException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " report [" + reportPath + "] definition error for role [" + this.principal.getRoleName() + "]", ex);

      return true;
    }

    return false;
  }

  /**
   * Same checks as isReportMissingMF, but it loads a report definition from a simple path using
   * the base context, which is not MF and has no version.
   */
  private boolean isReportMissing(DorveFenEngine engine, String reportPath) {
    IOlapPermissionsService services = engine.getAuthorizationService();
    OlapRolePermissions role = services.getRolePermissions(this.principal.getRoleName());
    if (role == null) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " unexpected missing role [" + this.principal.getRoleName() + "]");

      return true;
    }

    OlapRoleApplicationPermissions perms = role.getApplicationPermissions();
    try {
      perms.assertReportDashboardReaderEnabled();

      IOlapDocsRequestContext repositoryContext = new OlapDocsRequestContext(this.principal, perms);

      DorveFenServerApplicationContext appContext = engine.getApplicationContext();
      OlapRuntimeContext rContext = OlapRuntimeContext.create(engine.getOlapEngineApplicationContext(), this.principal.getTenant());
      OlapDocsRepository docs = appContext.getDocsRepository(rContext);

      // Only the lookup's success matters; the returned definition is discarded.
      docs.getReportDefinition(repositoryContext, null, OlapPath.createFromSimplePath(reportPath));
    }
    catch (OlapRoleAuthorizationException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " auth. error for role [" + this.principal.getRoleName() + "]", ex);

      return true;
    }
    catch (OlapDocsErrorException ex) {
      OlapLoggers.SCHEDULER.error(DorveFenSchedulerKind.ALERTS.logName() + " report [" + reportPath + "] definition error for role [" + this.principal.getRoleName() + "]", ex);

      return true;
    }

    return false;
  }

  /**
   * Shared fallback for every PDF-path failure. The error text reaches the error recipients
   * through the definition's subject and body builders, with no attachment.
   */
  private void alertOnSuccessWithPdfErrorSafe(DorveFenEngine engine, String error) {
    String schemaName = this.jobDefinition.getSchemaName();
    String alertName = this.jobDefinition.getAlertName();

    if (OlapLoggers.SCHEDULER.isInfoEnabled()) {
      OlapLoggers.SCHEDULER.info(DorveFenSchedulerKind.ALERTS.logName() + " " + "alert generate PDF failed " + "[schema:" + schemaName + "] [alert:" + alertName + "] ");
    }

    NotificationParams params = setupNotificationParamsOnError(error);

    OlapNotificationService notificationService = engine.getNotificationService();
    notificationService.onAlert(null, true, params.toAddresses, params.subject, params.body, params.attachment, params.attachmentName);
  }

  /**
   * Builds a V8 print job. A paper size name that is not configured, including when no paper sizes
   * are configured at all, throws a RuntimeException, which the caller turns into an error
   * notification.
   */
  private DorveFenPrintReportBatchJob setupPrintJobMF(DorveFenPrintService printService, @Nullable String requestUuid) {
    DorveFenPrintComponentConfiguration configuration = printService.getConfiguration();

    String pageSizeName = this.jobDefinition.getV8PageSize();
    String pageOrientation = this.jobDefinition.getV8PageOrientation();

    DorveFenPaperSizes paperSizes = configuration.getPaperSizes();
    DorveFenPaperSize paperSize = paperSizes != null ? paperSizes.getPaperSize(pageSizeName) : null;
    if (paperSize == null) {
      OlapLoggers.PRINT.error("configuration error: missing paper size [" + pageSizeName + "]");

      throw new RuntimeException("configuration error: missing paper size [" + pageSizeName + "]");
    }

    // Fixed application URL values are passed to GviPrintParams as shown.
    String appUrl = "-";
    String appLocalUrl = "dft";
    String appCustomizationUrl = "-";
    String reportPath = this.jobDefinition.getV8ReportPdf();
    // Unlike the older path, the timeout comes from the V8-specific timeout setting.
    int timeoutS = this.jobDefinition.getV8ReportPdfTimeout();
    Integer debugWaitingTimeS = null;
    double scale = 1.0D;
    String pageSizeUnits = paperSize.getUnit();
    double pageWidth = paperSize.getWidthEx();
    double pageHeight = paperSize.getHeightEx();
    // Landscape swaps the configured dimensions. For example, a paper size 210 wide and 297 high
    // prints 297 wide and 210 high. Any other orientation value keeps them as configured.
    if (pageOrientation.equalsIgnoreCase("landscape")) {
      double w = pageWidth;
      pageWidth = pageHeight;
      pageHeight = w;
    }
    // Each margin of the paper size is passed to the matching definition getter, which returns the
    // margin actually used.
    double marginTop = this.jobDefinition.getMarginTop(paperSize.getMarginTopEx());
    double marginRight = this.jobDefinition.getMarginRight(paperSize.getMarginRightEx());
    double marginLeft = this.jobDefinition.getMarginLeft(paperSize.getMarginLeftEx());
    double marginBottom = this.jobDefinition.getMarginBottom(paperSize.getMarginBottomEx());
    String fileName = this.jobDefinition.getV8FileName();
    // The size name and orientation are passed as reporting options in addition to the computed
    // dimensions.
    Map<String, String> reportingOptions = new HashMap<>();
    reportingOptions.put("pageSizeName", pageSizeName);
    reportingOptions.put("pageOrientation", pageOrientation);

    // Uses scale 1.0, no debug wait time, and null for the two values after the report path.
    GviPrintParams printParams = new GviPrintParams(
      appUrl,
      appLocalUrl,
      appCustomizationUrl,
      reportPath,
      null,
      null,
      timeoutS,
      debugWaitingTimeS,
      scale,
      pageSizeUnits,
      pageWidth,
      pageHeight,
      marginTop,
      marginRight,
      marginLeft,
      marginBottom,
      fileName,
      reportingOptions);
    // Widget settings let the job export a single widget instead of the whole report. They are
    // passed through unchanged.
    String widget = this.jobDefinition.getV8ReportWidget();
    String widgetExportType = this.jobDefinition.getV8ReportWidgetExportType();
    String widgetFileName = this.jobDefinition.getV8ReportWidgetFileName();

    return new DorveFenPrintReportBatchJob(
      printService, requestUuid != null ? requestUuid : "n/a", this.principal,
      printParams, null,
      widget, widgetExportType, widgetFileName);
  }

  /**
   * Builds an older-style print job. Page dimensions come from the paper size for the requested
   * orientation, and zoom and dpi come from the paper-size configuration. An unknown size name
   * throws a RuntimeException that the caller reports.
   */
  private DorveFenPrintReportBatchJob setupPrintJob(DorveFenPrintService printService, @Nullable String requestUuid) {
    String pageSize = this.jobDefinition.getPageSize();
    String pageOrientation = this.jobDefinition.getPageOrientation();

    DorveFenPrintComponentConfiguration configuration = printService.getConfiguration();
    DorveFenPaperSizes paperSizes = configuration.getPaperSizes();
    DorveFenPaperSize paperSize = paperSizes.getPaperSize(pageSize);
    if (paperSize == null) {
      OlapLoggers.PRINT.error("configuration error: missing paper size [" + pageSize + "]");

      throw new RuntimeException("configuration error: missing paper size [" + pageSize + "]");
    }

    int timeout = this.jobDefinition.getReportPdfTimeout();
    String optionJS = this.jobDefinition.getOptionJS();
    // The paper size yields width and height as strings for the given orientation, so no swap is
    // done here.
    String pageWidth = paperSize.getWidth(pageOrientation);
    String pageHeight = paperSize.getHeight(pageOrientation);
    String zoom = paperSizes.getZoom();
    String dpi = paperSizes.getDpi();
    // The definition's web report version is passed to the print job as its root.
    String root = this.jobDefinition.getWebReportVersion();
    String reportPath = this.jobDefinition.getReportPdf();

    // Command-line options for the print run. The margins are fixed at "0", while page width and
    // height come from the paper size.
    Map<String, String> commandLine = new HashMap<>();
    commandLine.put("page-width", pageWidth);
    commandLine.put("page-height", pageHeight);
    commandLine.put("window-status", "ic3reportRendered:true");
    commandLine.put("disable-smart-shrinking", "true");
    commandLine.put("print-media-type", "true");
    commandLine.put("margin-top", "0");
    commandLine.put("margin-right", "0");
    commandLine.put("margin-bottom", "0");
    commandLine.put("margin-left", "0");

    // A null request id becomes "n/a", as on the V8 path.
    return new DorveFenPrintReportBatchJob(
      printService, requestUuid != null ? requestUuid : "n/a", this.principal, root,
      timeout, new DorveFenPrintJobCommandLineFromClient(zoom, dpi, commandLine, false), optionJS, reportPath, null);
  }

  /**
   * Success notifications use the normal recipients, subject and body. The attachment is null when
   * no PDF was printed.
   */
  private NotificationParams setupNotificationParamsOnSuccess(@Nullable Serializable attachment, @Nullable String attachmentName) {
    InternetAddress[] toAddresses = this.jobDefinition.getParsedToAddresses();
    String subject = this.jobDefinition.getSubject();
    String body = this.jobDefinition.getBody();

    return new NotificationParams(toAddresses, subject, body, attachment, attachmentName);
  }

  /**
   * Error notifications use the error recipients. The error text is given to the definition to
   * build the subject and body, and no attachment is ever set.
   */
  private NotificationParams setupNotificationParamsOnError(@Nullable String error) {
    InternetAddress[] toAddresses = this.jobDefinition.getParsedToAddressesOnError();
    String subject = this.jobDefinition.getSubjectOnErrorX(error);
    String body = this.jobDefinition.getBodyOnErrorX(error);

    return new NotificationParams(toAddresses, subject, body, null, null);
  }

  /**
   * Repository access context for report lookups. The user is the job principal, administrator
   * status comes from the principal, and all document permissions come from the role's application
   * permissions. Auto-install is off and the version is null unless a subclass overrides it.
   */
  static class OlapDocsRequestContext implements IOlapDocsRequestContext {
    final OlapPrincipal principal;
    final OlapRoleApplicationPermissions perms;

    public OlapDocsRequestContext(OlapPrincipal principal, OlapRoleApplicationPermissions perms) {
      this.principal = principal;
      this.perms = perms;
    }

    @Override
    public boolean isWebReportingAutoInstall() {
      return false;
    }

    @Override
    public boolean isWebDashboardsAutoInstall() {
      return false;
    }

    @Override
    public @Nullable CdVersion getVersion() {
      return null;
    }

    @Override
    public OlapPrincipal getUser() {
      return this.principal;
    }

    @Override
    public boolean isAdministrator() {
      // Administrator status comes from the principal itself, while every other flag below is read
      // from the role's permissions.
      return getUser().isAdministrator();
    }

    @Override
    public boolean isDocAdministrator() {
      return perms.isReportDocManagementAdministratorEnabled();
    }

    @Override
    public boolean isLayersReader() {
      return perms.isReportDashboardLayersReaderEnabled();
    }

    @Override
    public boolean isLayersWriter() {
      return perms.isReportDashboardLayersWriterEnabled();
    }

    @Override
    public boolean isSnapshotWriter() {
      return perms.isReportDashboardSnapshotWriterEnabled();
    }

    @Override
    public boolean isAppCreator() {
      return perms.isReportDashboardApplicationCreateEnabled();
    }

  }

  /**
   * Cleanup callback handed to the notification service with a printed PDF. It does nothing on
   * notification, and in onFinally it deletes the attachment when it is a File.
   */
  static class NotificationListener implements IOlapNotificationListener {
    private final String schemaName;
    private final String alertName;
    private final Serializable attachment;

    public NotificationListener(String schemaName, String alertName, Serializable attachment) {
      this.schemaName = schemaName;
      this.alertName = alertName;
      this.attachment = attachment;
    }

    public void onNotified() {
    }

    /**
     * Only File attachments are deleted; other Serializable content is left alone. The result of
     * delete is only logged at debug level and a failed delete is not retried.
     */
    public void onFinally() {
      if (this.attachment != null) {
        if (this.attachment instanceof File) {
          File file = (File) this.attachment;

          if (OlapLoggers.SCHEDULER.isDebugEnabled()) {
            OlapLoggers.SCHEDULER.debug(DorveFenSchedulerKind.ALERTS.logName() + " " + "deleting PDF " + "for [schema:" + this.schemaName + "] [alert:" + this.alertName + "] - " + file.getAbsolutePath());
          }

          boolean deleted = file.delete();

          if (OlapLoggers.SCHEDULER.isDebugEnabled()) {
            OlapLoggers.SCHEDULER.debug(DorveFenSchedulerKind.ALERTS.logName() + " " + "deleted (" + deleted + ") PDF " + "for [schema:" + this.schemaName + "] [alert:" + this.alertName + "] - " + file.getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Immutable bundle of recipients, subject, body and optional attachment, passed field by field
   * to the notification service's onAlert.
   */
  static class NotificationParams {
    final @Nullable InternetAddress[] toAddresses;
    final String subject;
    final String body;
    final @Nullable Serializable attachment;
    final @Nullable String attachmentName;

    public NotificationParams(@Nullable InternetAddress[] toAddresses, String subject, String body, @Nullable Serializable attachment, @Nullable String attachmentName) {
      this.toAddresses = toAddresses;
      this.subject = subject;
      this.body = body;
      this.attachment = attachment;
      this.attachmentName = attachmentName;
    }
  }
}
