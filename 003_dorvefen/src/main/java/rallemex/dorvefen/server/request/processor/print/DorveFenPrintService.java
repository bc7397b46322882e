/*
 * Holds the server's printing behaviour: a static factory picks one of three subclasses, and the
 * base class keeps the bookkeeping they all share. Report and test-page HTML are built on each
 * call from the session's runtime, its reporting configuration and its docs repository, pointed at
 * this service's listening URL. Before running, each job is added to a shared, synchronized list
 * of executing jobs. In-browser jobs get a URL back at once, while other jobs go to the subclass's
 * doExecutePrintJob, and failures there become error results. A job leaves the list only through
 * removeExecutingJob, which first tears down both of its HTTP sessions.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.exception.CdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.browser.DorveFenInBrowserPrintService;
import rallemex.dorvefen.server.request.processor.print.chrome.DorveFenChromePrintService;
import rallemex.dorvefen.server.request.processor.print.chrome.DorveFenDockerPrintService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public abstract class DorveFenPrintService {

   /**
    * The exec value that makes create choose the Docker-based service rather than the Chrome one.
    */
   public static final String IC3_PRINT_SERVER = "ic3-print-server";

   /**
    * Print component configuration. Templates receive it, and it supplies the default timeout.
    */
   protected final DorveFenPrintComponentConfiguration configuration;

   /**
    * Base URL for server-side printing; job UUIDs and paths are appended to it with no separator
    * added.
    */
   protected final String listeningUrl;

   // -------------------------------------------------------------------
   // printing jobs
   // -------------------------------------------------------------------

   protected final List<DorveFenPrintJob> executingJobs = new ArrayList<>();

   // -------------------------------------------------------------------
   // other fields
   // -------------------------------------------------------------------

   private final boolean printOnServerAvailable;

   /**
    * Base URL for in-browser printing, resolved separately from listeningUrl by passing true
    * instead of false.
    */
   private final String inBrowserListeningUrl;

   // -------------------------------------------------------------------
   // constructor
   // -------------------------------------------------------------------

   protected DorveFenPrintService(DorveFenHttpComponent httpComponent, DorveFenPrintComponent printComponent, boolean printOnServerAvailable) {
      // Each subclass decides this flag; the base class only stores it and reports it through
      // isPrintOnServerAvailable.
      this.printOnServerAvailable = printOnServerAvailable;
      configuration = printComponent.getConfiguration();

      // create the listening URL
      listeningUrl = httpComponent.getPrintListeningUrl(configuration, false);
      // Both URLs come from the same configuration; the boolean only selects the normal or the
      // in-browser form.
      inBrowserListeningUrl = httpComponent.getPrintListeningUrl(configuration, true);

      OlapLoggers.PRINT.info("[printing] active           :" + printOnServerAvailable);
      OlapLoggers.PRINT.info("[printing] URL              : [cnf:" + configuration.getPrintUrl() + "] [resolved:" + listeningUrl + "]");
      OlapLoggers.PRINT.info("[printing] URL (in-browser) : [cnf:" + configuration.getPrintInBrowserUrl() + "] [resolved:" + inBrowserListeningUrl + "]");
   }

   /**
    * Chooses the implementation from the license flag and the configuration passed in, not from
    * the one held by printComponent.
    */
   public static DorveFenPrintService create(DorveFenHttpComponent httpComponent, DorveFenPrintComponent printComponent, boolean printOnServerLicensed, OlapDirectories directories, DorveFenPrintComponentConfiguration configuration) {
      // Server-side printing needs both the license and the active setting. If either is false,
      // the in-browser service is used, and exec is then never read.
      if (printOnServerLicensed && configuration.isPrintOnServerActive()) {
         String exec = configuration.getExec();
         if (IC3_PRINT_SERVER.equals(exec)) {
            return new DorveFenDockerPrintService(httpComponent, printComponent, directories, configuration);
         } else {
            return new DorveFenChromePrintService(httpComponent, printComponent, directories, configuration);
         }
      } else {
         return new DorveFenInBrowserPrintService(httpComponent, printComponent);
      }
   }

   // -------------------------------------------------------------------
   // service operations
   // -------------------------------------------------------------------

   public boolean canRestart() {
      // Restarting is refused by default; subclasses can override this.
      return false;
   }

   public boolean isPrintOnServerAvailable() {
      return printOnServerAvailable;
   }

   public abstract void setUp() throws CdException;

   public abstract void shutdownNow();

   public DorveFenPrintComponentConfiguration getConfiguration() {
      return configuration;
   }

   // -------------------------------------------------------------------
   // print jobs
   // -------------------------------------------------------------------

   public String createReportHtml(DorveFenServerSessionContext sessionContext, DorveFenAbstractPrintReportJob job) {
      // MF jobs are rejected before any context or template work starts.
      if (job.isMF()) {
         throw new RuntimeException("internal error: unexpected print command for Reporting MF");
      }
      // retrieve the configuration
      OlapRuntime runtime = sessionContext.getApplicationContext().getRuntime();
      // This local shadows the print configuration field, so the template below receives
      // this.configuration explicitly.
      DorveFenServerConfiguration configuration = sessionContext.getApplicationContext().getConfiguration();
      OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
      OlapRuntimeContext rContext = OlapRuntimeContext.create(sessionContext.getOlapEngineSessionContext());
      // retrieve the docs
      OlapDocsRepository docs = sessionContext.getDocsRepository(rContext);
      // create the report template
      DorveFenPrintReportTemplate reportTemplate = new DorveFenPrintReportTemplate(runtime, this.configuration, reportingConfiguration, docs, listeningUrl);
      // The job's CSRF token is handed to the template along with the job itself.
      String csrfToken = job.getCSRFToken();
      return reportTemplate.createHtml(csrfToken, job);
   }

   public String createTestPageHtml(DorveFenServerSessionContext sessionContext, DorveFenPrintTestPageJob job) {
      // retrieve the configuration
      OlapRuntime runtime = sessionContext.getApplicationContext().getRuntime();
      DorveFenServerConfiguration configuration = sessionContext.getApplicationContext().getConfiguration();
      OlapReportingComponentConfiguration reportingConfiguration = configuration.getReportingConfiguration();
      OlapRuntimeContext rContext = OlapRuntimeContext.create(sessionContext.getOlapEngineSessionContext());
      // retrieve the docs
      OlapDocsRepository docs = sessionContext.getDocsRepository(rContext);
      // create the report template
      DorveFenPrintTestPageTemplate testPageTemplate = new DorveFenPrintTestPageTemplate(runtime, this.configuration, reportingConfiguration, docs, listeningUrl);
      return testPageTemplate.createHtml(job);
   }

   public DorveFenPrintJobResult execute(OlapBabylonService babylon, DorveFenRequestStatusManager requests, DorveFenPrintJob job) throws InterruptedException {
      // keep printing jobs to keep references to HTTP and requesting principal sessions
      // ... so that we can destroy them
      synchronized (executingJobs) {
         // The job is registered before dispatch and is never removed here. It stays listed until
         // removeExecutingJob is called.
         executingJobs.add(job);
      }

      // In-browser jobs are not reported to the request status manager; every other job is linked
      // to its request UUID first.
      if (job instanceof DorveFenPrintReportInBrowserJob) {
         return executePrintInBrowserJob(job);
      } else {
         requests.onRequestPrintingJobAdded(job.getRequestUUID(), job.getUuid());
         return executePrintJob(babylon, job);
      }
   }

   private DorveFenPrintJobResult executePrintInBrowserJob(DorveFenPrintJob job) {
      try {
         // Plain concatenation, so job "abc" gives inBrowserListeningUrl +
         // "abc/command?action=printReportInBrowser". The base URL therefore has to end with a
         // slash.
         String url = inBrowserListeningUrl + job.getUuid() + "/command?action=printReportInBrowser";

         OlapLoggers.PRINT.info("[printing] job (" + job.getUuid() + ") printing : " + url);

         return new DorveFenInBrowserPrintJobResult(job, new URL(url));
      } catch (MalformedURLException unlikely) {
         // Not likely to happen, UUID as parameters
         OlapLoggers.GENERAL.error("[printing] job (" + job.getUuid() + ") printing : generated URL error", unlikely);

         return new DorveFenErrorPrintJobResult(job, "internal error : generated URL error");
      }
   }

   private DorveFenPrintJobResult executePrintJob(OlapBabylonService babylon, DorveFenPrintJob job) throws InterruptedException {
      // Used only in error messages: a job with a non-empty widget ID reports "No WIDGET
      // generated", and any other job reports "No PDF generated".
      String kind = CdStringUtils.isNotEmpty(job.getWidgetId())
            ? "WIDGET"
            : "PDF";

      // Runtime and IO failures are logged and turned into error results. An interruption is
      // logged and rethrown, so the caller still sees it.
      try {
         return doExecutePrintJob(babylon, job);
      } catch (RuntimeException ex) {
         OlapLoggers.GENERAL.error("[printing] job (" + job.getUuid() + ") printing error", ex);

         return new DorveFenErrorPrintJobResult(job, "No " + kind + " generated [error : " + ex.getMessage() + "]");
      } catch (InterruptedException ex) {
         OlapLoggers.GENERAL.error("[printing] job (" + job.getUuid() + ") printing interrupted");

         throw ex;
      } catch (IOException ex) {
         OlapLoggers.GENERAL.error("[printing] job (" + job.getUuid() + ") printing IO error", ex);

         return new DorveFenErrorPrintJobResult(job, "No " + kind + " generated [IO error : " + ex.getMessage() + " ]");
      } finally {
         // Runs on success, on error and on interruption; the base hook does nothing.
         onExecutePrintJobFinally(job);
      }
   }

   protected void onExecutePrintJobFinally(DorveFenPrintJob job) {
   }

   protected abstract DorveFenPrintJobResult doExecutePrintJob(OlapBabylonService babylon, DorveFenPrintJob job) throws IOException, InterruptedException;

   /**
    * A zero or negative timeout falls back to the configured default. For example, 0 or -5 give
    * configuration.getTimeout(), while 30 stays 30.
    */
   public int setupTimeout(int timeout) {
      if (timeout <= 0) {
         return configuration.getTimeout();
      } else {
         return timeout;
      }
   }

   // -------------------------------------------------------------------
   // status
   // -------------------------------------------------------------------

   public List<DorveFenPrintJobStatus> getAllSortedActiveJobs() {
      // Snapshot taken under the lock, in the order the jobs were added, so callers can read it
      // without holding executingJobs.
      List<DorveFenPrintJobStatus> allStatus = new ArrayList<>();

      synchronized (executingJobs) {
         for (DorveFenPrintJob executingJob : executingJobs) {
            allStatus.add(new DorveFenPrintJobStatus(executingJob.getUuid(), executingJob.getRequestingPrincipal(), executingJob.getStartTimeMS(), executingJob.getRequestUUID()));
         }
      }

      return allStatus;
   }

   @Nullable
   public DorveFenPrintJob getExecutingJob(@Nullable String uuid) {
      synchronized (executingJobs) {
         for (DorveFenPrintJob job : executingJobs) {
            // A null uuid never matches, because equals is called on the job's UUID, so it returns
            // null.
            if (job.getUuid()
                   .equals(uuid)) {
               return job;
            }
         }

         return null;
      }
   }

   public void removeExecutingJob(String jobUUID) {
      // An unknown UUID is silently ignored.
      DorveFenPrintJob job = getExecutingJob(jobUUID);

      if (job != null) {
         removeExecutingJob(job);
      }
   }

   protected void removeExecutingJob(DorveFenPrintJob job) {
      // Each cleanup step has its own try, so a failing session teardown still lets the next step
      // and the list removal run.
      try {
         // invalidate the HTTP session
         HttpSession session = job.getHttpSession();
         if (session != null) {
            session.invalidate();
         }
      } catch (RuntimeException ignored) {
         OlapLoggers.PRINT.warn("[printing] job (" + job.getUuid() + ") printing : could not properly destroy the HTTP session", ignored);
      }

      try {
         // destroy the HTTP session of the requesting principal
         DorveFenServerSessionContext.onSessionDestroyed(job.getRequestingPrincipalHttpSession());
      } catch (RuntimeException ignored) {
         OlapLoggers.PRINT.warn("[printing] job (" + job.getUuid() + ") printing : could not properly destroy the requesting principal session", ignored);
      }

      // remove
      synchronized (executingJobs) {
         // Removal comes last, so the job stays visible in status listings until both sessions
         // have been handled.
         executingJobs.remove(job);
      }
   }
}
