/*
 * Base state of one print job: a random job UUID, the caller's request UUID, the start time, and
 * the requesting principal with a servlet session built from it. It also keeps the timeout and
 * wait period taken from the print service, and the command line that builds the external process
 * arguments. The printing process, an expiry flag and an attached HTTP session sit in atomic
 * holders, so a value set by one thread is visible to others. Subclasses supply the Chrome
 * navigate URL. The command-line and HTML processing calls pass through to the command line,
 * together with the job UUID where needed.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenPrintJob {
  protected final String           uuid;
  private         String           requestUUID;
  private final   long             startTimeMS;
  private final OlapPrincipal          requestingPrincipal;
  protected final DorveFenPrintServletHttpSession requestingPrincipalHttpSession;
  @Nullable
  private final   String           rootVersion;
  private final   int              timeout;
  private final   int              waitPeriodMS;
  protected final DorveFenPrintJobCommandLine  commandLine;
  private final AtomicReference<Process>   printingProcess          = new AtomicReference<>();
  private final   AtomicBoolean    markedAsExpired        = new AtomicBoolean(false);
  private final AtomicReference<HttpSession> session = new AtomicReference<>();

  public DorveFenPrintJob(DorveFenPrintService printService,
                        String             requestUUID,
                        OlapPrincipal          requestingPrincipal,
                        @Nullable String   rootVersion,
                        int                timeout,
                        DorveFenPrintJobCommandLine commandLine) {
    // The job UUID is generated here, independently of requestUUID. It is the id passed to the
    // command line and used in the default PDF names and toString.
    uuid                  = UUID.randomUUID().toString();
    startTimeMS           = System.currentTimeMillis();
    this.requestUUID      = requestUUID;
    this.requestingPrincipal  = requestingPrincipal;
    requestingPrincipalHttpSession = new DorveFenPrintServletHttpSession(requestingPrincipal);

    this.rootVersion      = rootVersion;
    // The requested timeout goes through the print service's setupTimeout, so the stored value can
    // differ from the argument. It is in seconds, as hasExpired shows.
    this.timeout          = printService.setupTimeout(timeout);
    waitPeriodMS          = printService.configuration.getWaitPeriodMS();
    this.commandLine      = commandLine;

    OlapTenant tenant = requestingPrincipal.getTenant();
    String userName = requestingPrincipal.getName();
    // A principal without a tenant is logged with the tenant name "none".
    String tenantName = tenant != null ? tenant.getName() : "none";
    OlapLoggers.PRINT.info("[printing] create job (" + uuid + ") (user:" + userName + ") (tenant:" + tenantName + ")");
  }

  public void attachHttpSession(HttpSession session) {
    this.session.set(session);
  }

  @Nullable
  public HttpSession getHttpSession() {
    return session.get();
  }

  public boolean isMF() {
    return commandLine.isMF();
  }

  public String getUuid() {
    return uuid;
  }

  public String getRequestUUID() {
    return requestUUID;
  }

  public String getCSRFToken() {
    return requestingPrincipal.getCSRFToken();
  }

  public long getStartTimeMS() {
    return startTimeMS;
  }

  /**
   * Compares the elapsed time with the timeout converted to milliseconds. For example, a timeout
   * of 60 gives 60000 ms, so a job started at 1000 has expired at nowMS 61000 but not at 60999.
   * This check uses time only and does not read the markAsExpired flag.
   */
  public boolean hasExpired(long nowMS) {
    long maxAgeMS = TimeUnit.SECONDS.toMillis(timeout);

    long ageMS = nowMS - startTimeMS;

    return ageMS >= maxAgeMS;
  }

  @Nullable
  public String getRootVersion() {
    return rootVersion;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getWaitPeriodMS() {
    return waitPeriodMS;
  }

  public boolean isInBrowser() {
    return false;
  }

  abstract public String getChromeNavigateURL(String listeningUrl);

  /**
   * Both names here embed the job UUID. DorveFenAbstractPrintReportJob overrides getPdfName to use
   * the report name instead.
   */
  public String getUniquePdfFileName() {
    return "ic3report-" + uuid + ".pdf";
  }

  public String getPdfName() {
    return "ic3report-" + uuid + ".pdf";
  }

  @Nullable
  public String getWidgetId() {
    return null;
  }

  @Nullable
  public String getWidgetFormat() {
    return null;
  }

  @Nullable
  public String getWidgetFileName() {
    return null;
  }

  public OlapPrincipal getRequestingPrincipal() {
    return requestingPrincipal;
  }

  public DorveFenPrintServletHttpSession getRequestingPrincipalHttpSession() {
    return requestingPrincipalHttpSession;
  }

  /**
   * Here the printing principal is always the requesting principal.
   */
  @Nullable
  public OlapPrincipal getPrintingPrincipal() {
    return requestingPrincipal;
  }

  public void setPrintingPrincipal(@Nullable OlapPrincipal printingPrincipal) {}

  @Nullable
  public Process getPrintingProcess() {
    return printingProcess.get();
  }

  public void setPrintingProcess(@Nullable Process printingProcess) {
    this.printingProcess.set(printingProcess);
  }

  public void markAsExpired() {
    markedAsExpired.set(true);
  }

  public boolean markedAsExpired() {
    return markedAsExpired.get();
  }

  /**
   * Both command-line builders hand the job UUID to the command line along with the listening URL
   * and the output paths.
   */
  public List<String> setupReportCommandLine(String listeningUrl, String wkhtmltopdf, String pdf) {
    return commandLine.setupReportCommandLine(uuid, listeningUrl, wkhtmltopdf, pdf);
  }

  public List<String> setupTestPageCommandLine(String listeningUrl, String wkhtmltopdf, String pdf) {
    return commandLine.setupTestPageCommandLine(uuid, listeningUrl, wkhtmltopdf, pdf);
  }

  public String processBodySize(String html) {
    return commandLine.processBodySize(html);
  }

  public String processOthers(String html) {
    return commandLine.processOthers(html);
  }

  public DorveFenPrintJobCommandLine getCommandLine() {
    return commandLine;
  }

  @Override
  public String toString() {
    return "[" + uuid + "]";
  }
}
