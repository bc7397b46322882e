/*
 * Serves the HTTP requests made for an executing print job, whose UUID is the first non-empty
 * segment of the path info. processPrintRequest gets the session's print service and the job, and
 * requires the session user to be the very principal object that owns the job. It then routes on
 * the path after the UUID: "command" writes HTML built by the print service, "doc", "report" and
 * any other subpath are forwarded into the "/dorveFen" servlet space, and "gvi" either answers an
 * open-report query from the job's stored snapshot or hands the request to the application's GVI
 * processor. All four response-factory overrides of the generic base processor throw, so any route
 * through the base class that builds a response fails with an internal error.
 */
package rallemex.dorvefen.server.request.processor.print;

import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.gvi.utils.GviGoogleVizJsonHelper;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.common.DorveFenRequestProcessor;
import rallemex.dorvefen.server.request.processor.gvi.DorveFenGviRequestProcessor;
import rallemex.dorvefen.server.request.request.print.DorveFenPrintServerRequest;
import rallemex.dorvefen.server.request.request.print.DorveFenPrintServerRequestContext;
import rallemex.dorvefen.server.request.request.print.DorveFenPrintServerRequestReply;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintRequestProcessor extends DorveFenRequestProcessor<GviResponse, DorveFenPrintServerRequest,
    DorveFenPrintServerRequestReply, DorveFenPrintServerRequestContext> {

  public DorveFenPrintRequestProcessor(DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager) {
    super(taskExecutor, statusManager);
  }

  /**
   * Entry point for every print URL. Each branch that handles the request returns, so anything
   * left over ends in the exception at the bottom: no path info, no non-empty segment, a subpath
   * matching no branch, or a "command" URL whose action is not one of the three known ones.
   */
  public void processPrintRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, ServletException {
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] print request received : " + httpRequest.getRequestURI());
    }

    String pathInfo = httpRequest.getPathInfo();
    String jobUUID = null;
    if (pathInfo != null) {
      // A leading slash makes the first split element empty, e.g. "/abc/doc/x" gives ["", "abc",
      // "doc", "x"]; the filter skips empty elements, so "abc" becomes the job UUID, while "/"
      // alone leaves it null.
      final String[] parts = pathInfo.split("/");
      jobUUID = Arrays.stream(parts)
                      .filter(x -> x != null && !x.isEmpty())
                      .findFirst()
                      .orElse(null);

      if (jobUUID != null) {
        DorveFenServerSessionContext sessionContext = DorveFenServerSessionContext.getOrCreateSessionContext(httpRequest);

        // A null service means printing is not enabled for this session, and the request is
        // refused before any job lookup.
        DorveFenPrintService printService = sessionContext.getPrintService();
        if (printService == null) {
          throw new RuntimeException("The print server is not enabled.");
        }

        // Only a job that the service still reports as executing under this UUID can be served;
        // any other UUID fails here.
        DorveFenPrintJob job = printService.getExecutingJob(jobUUID);
        if (job == null) {
          throw new RuntimeException("The requested print job is not available.");
        }

        OlapPrincipal printingPrincipal = job.getPrintingPrincipal();
        OlapPrincipal principal = sessionContext.getUser();

        // This is a reference comparison, not equals(), so it passes only when both refer to the
        // same principal object (or both are null).
        if (principal != printingPrincipal) {
          throw new RuntimeException("The user is not authorized for the print job " +
                                         (printingPrincipal != null ? printingPrincipal.logInfo() : "null") + " " +
                                         principal.logInfo());
        }

        // The UUID-prefixed subpaths are tested in order, and the bare "/uuid/" test comes last as
        // a catch-all. Moving it earlier would send "command", "doc" and "gvi" URLs to the docs
        // forward as well.
        if (pathInfo.startsWith("/" + jobUUID + "/command")) {
          String action = httpRequest.getParameter("action");
          if ("printReport".equals(action)) {
            processPrintReportCommand(sessionContext, httpRequest, httpResponse, printService, job);
            return;
          } else if ("printReportInBrowser".equals(action)) {
            processPrintReportInBrowserCommand(sessionContext, httpRequest, httpResponse, printService, job);
            return;
          } else if ("printTestPage".equals(action)) {
            processPrintTestPageCommand(sessionContext, httpRequest, httpResponse, printService, job);
            return;
          }
        } else if (pathInfo.startsWith("/" + jobUUID + "/doc") || pathInfo.startsWith("/" + jobUUID + "/report")) {
          processDocsRequest(httpRequest, httpResponse, job);
          return;
        } else if (pathInfo.startsWith("/" + jobUUID + "/gvi")) {
          processGviRequest(httpRequest, httpResponse, job);
          return;
        } else if (pathInfo.startsWith("/" + jobUUID + "/")) {
          processDocsRequest(httpRequest, httpResponse, job);
          return;
        }
      }
    }

    throw new RuntimeException("Print error : unexpected printing URL (" + httpRequest.getRequestURI() + ")");
  }

  /**
   * Each of the four factory overrides throws. Print requests are answered directly on the servlet
   * response by the methods below, so none of these should be reached.
   */
  @Override
  protected GviResponse createSuccessResponse(DorveFenPrintServerRequestContext requestContext,
                                              DorveFenPrintServerRequest request, DorveFenPrintServerRequestReply reply) {
    throw new RuntimeException("internal error : inconsistent createSuccessResponse usage");
  }

  @Override
  protected GviResponse createCancelledResponse(DorveFenPrintServerRequestContext requestContext,
                                                DorveFenPrintServerRequest request, boolean onTimeout, @Nullable String extraInfo) {
    throw new RuntimeException("internal error : inconsistent createCancelledResponse usage");
  }

  @Override
  protected GviResponse createExceptionResponseEx(DorveFenPrintServerRequestContext requestContext,
                                                  DorveFenPrintServerRequest request, Throwable exception) {
    throw new RuntimeException("internal error : inconsistent createExceptionResponseEx usage");
  }

  @Override
  protected GviResponse createMissingReplyResponse(DorveFenPrintServerRequestContext requestContext, DorveFenPrintServerRequest request) {
    throw new RuntimeException("internal error : inconsistent createMissingReplyResponse usage");
  }

  /**
   * The job must be a DorveFenAbstractPrintReportJob; any other job type fails with a
   * ClassCastException before anything is written.
   */
  private void processPrintReportCommand(DorveFenServerSessionContext sessionContext, HttpServletRequest request, HttpServletResponse response,
                                         DorveFenPrintService printService, DorveFenPrintJob job) throws IOException {
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing received : " + request.getRequestURI());
    }

    String html = printService.createReportHtml(sessionContext, (DorveFenAbstractPrintReportJob)job);

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing : sending report template started");
    }

    // The full template goes only to the separate PRINT_TEMPLATE logger, so it can be enabled
    // apart from the ordinary PRINT debug output.
    if (OlapLoggers.PRINT_TEMPLATE.isDebugEnabled()) {
      OlapLoggers.PRINT_TEMPLATE.debug("[printing] report printing : report template \n" + html);
    }

    // The charset and content type are set before the stream is taken, and the HTML is encoded as
    // UTF-8 bytes, so the declared charset matches the bytes sent. A line break follows the HTML,
    // and the output is flushed at the end.
    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/html");
    ServletOutputStream out = response.getOutputStream();
    out.write(html.getBytes(StandardCharsets.UTF_8));
    out.println();
    out.flush();

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing : sending report template completed");
    }
  }

  /**
   * Does the same as processPrintReportCommand, including the same job cast, but never logs the
   * template itself.
   */
  private void processPrintReportInBrowserCommand(DorveFenServerSessionContext sessionContext, HttpServletRequest request, HttpServletResponse response,
                                                  DorveFenPrintService printService, DorveFenPrintJob job) throws IOException {
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report-in-browser printing received : " + request.getRequestURI());
    }

    String html = printService.createReportHtml(sessionContext, (DorveFenAbstractPrintReportJob)job);

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report-in-browser printing : sending report templated");
    }

    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/html");
    ServletOutputStream out = response.getOutputStream();
    out.write(html.getBytes(StandardCharsets.UTF_8));
    out.println();
    out.flush();

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report-in-browser printing : report template sent");
    }
  }

  /**
   * The job must be a DorveFenPrintTestPageJob for the test-page HTML to be built; other job types
   * fail at the cast.
   */
  private void processPrintTestPageCommand(DorveFenServerSessionContext sessionContext, HttpServletRequest request, HttpServletResponse response,
                                           DorveFenPrintService printService, DorveFenPrintJob job) throws IOException {
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] test-page printing received : " + request.getRequestURI());
    }

    String html = printService.createTestPageHtml(sessionContext, (DorveFenPrintTestPageJob)job);

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] test-print printing : sending report templated");
    }

    response.setCharacterEncoding("UTF-8");
    response.setContentType("text/html");
    ServletOutputStream out = response.getOutputStream();
    out.write(html.getBytes(StandardCharsets.UTF_8));
    out.println();
    out.flush();

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] test-print printing : report template sent");
    }
  }

  /**
   * Rewrites the print URL into the normal servlet space, checks that it stays under "/dorveFen",
   * and forwards a job-aware wrapper of the request there. Nothing is written by this method
   * itself.
   */
  private void processDocsRequest(HttpServletRequest request, HttpServletResponse response, DorveFenPrintJob job)
      throws IOException, ServletException {
    String redirectURL;
    String requestURI = request.getRequestURI();
    // Strips the print prefix with its job UUID so the request maps onto the normal "/dorveFen"
    // servlet space, e.g. "/dorveFen/print/abc/doc/x" becomes "/dorveFen/doc/x".
    redirectURL = requestURI.replace("/dorveFen/print/" + job.getUuid(), "/dorveFen");
    // encodeRedirectURL may add the session id as a path parameter, such as ";jsessionid=..."; for
    // non-MF jobs it is kept in the forwarded URL.
    redirectURL = response.encodeRedirectURL(redirectURL);

    // Non-MF jobs are always served from under "/dorveFen/doc"; a URL not already there gets
    // "/dorveFen" rewritten to "/dorveFen/doc".
    if (!job.isMF()) {
      if (!redirectURL.startsWith("/dorveFen/doc")) {
        redirectURL = redirectURL.replace("/dorveFen", "/dorveFen/doc");
      }
    }
    else {
      // For MF jobs everything from the first ';' is cut, e.g. "/dorveFen/x;jsessionid=1" becomes
      // "/dorveFen/x".
      int pos = redirectURL.indexOf(";");
      if (pos != -1) {
        redirectURL = redirectURL.substring(0, pos);
      }
    }

    // The requesting principal is used only in the debug message, so getName() is called only when
    // debug logging is on.
    OlapPrincipal principal = job.getRequestingPrincipal();

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] docs request received [user:" + principal.getName() + "] : " + requestURI + " redirect to : " + redirectURL);
    }

    // The wrapper carries the job with the request; it supplies the dispatcher and is also the
    // request the target receives.
    DorveFenPrintServletHttpRequest servletRequest = new DorveFenPrintServletHttpRequest(request, job);

    // reject redirects that resolve outside of /dorveFen (e.g. through "..")
    String servletCanPath = new File("/dorveFen/").getCanonicalPath();
    // Both paths go through File canonicalisation, so "." and ".." segments collapse before the
    // prefix check; a URL like "/dorveFen/../x" canonicalises outside "/dorveFen" and is rejected
    // before any forward happens.
    String redirectUrlCanPath = new File(redirectURL).getCanonicalPath();

    if (!redirectUrlCanPath.startsWith(servletCanPath)) {
      throw new RuntimeException("Print error : unexpected printing URL (" + request.getRequestURI() + ")");
    }

    // The wrapper is passed on as the request, so the forwarded target sees the wrapped request
    // rather than the raw one.
    servletRequest.getRequestDispatcher(redirectURL).forward(servletRequest, response);
  }

  /**
   * Handles three cases. An "openReport" action for any job except a DorveFenPrintReportBatchJob
   * is answered here from the job's snapshot. A "login" action is accepted only for one fixed user
   * name and then continues to the generic dispatch. Every other action, including "openReport"
   * for batch jobs, goes straight to processGviRequestEx.
   */
  private void processGviRequest(HttpServletRequest request, HttpServletResponse response, DorveFenPrintJob job) throws IOException {
    String action = request.getParameter("action");
    if ("openReport".equals(action) && !(job instanceof DorveFenPrintReportBatchJob)) {
      if (OlapLoggers.PRINT.isDebugEnabled()) {
        OlapLoggers.PRINT.debug("[printing] GVI request (open-report) received : " + request.getRequestURI());
      }

      try {
        // The data-source parameters are parsed from the request first, because the response
        // writer needs them along with the table.
        DataSourceParameters dsParams = GviQueryParser.createDataSourceParametersFromRequest(request);

        DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));
        TableRow row = new TableRow();

        String reportName = request.getParameter("reportName");

        // The snapshot is looked up by the "reportName" request parameter; a null name or an
        // unknown report reaches the null check below.
        OlapDocsReportSnapshotData snapshot = ((DorveFenAbstractPrintReportJob)job).getSnapshot(reportName);
        if (snapshot == null) {
          throw new RuntimeException("internal error : missing report snapshot (" + reportName + ")");
        }

        String json = snapshot.reportJson;
        String layerJson = snapshot.reportLayersJson;
        String snapshotJson = snapshot.reportSnapshotJson;

        StringBuilder sb = new StringBuilder();
        sb.append("{");

        String rName = snapshot.reportName();
        String rPath = snapshot.reportPath();

        // The name and path fall back to "not-available" when empty, while the uuid and permalink
        // are always "not-available" here.
        sb.append(GviGoogleVizJsonHelper.key("reportName")).append(":").append(GviGoogleVizJsonHelper.str(CdStringUtils.isNotEmpty(rName) ? rName : "not-available")).append(",");
        sb.append(GviGoogleVizJsonHelper.key("reportPath")).append(":").append(GviGoogleVizJsonHelper.str(CdStringUtils.isNotEmpty(rPath) ? rPath : "not-available")).append(",");
        sb.append(GviGoogleVizJsonHelper.key("reportUuid")).append(":").append(GviGoogleVizJsonHelper.str("not-available")).append(",");
        sb.append(GviGoogleVizJsonHelper.key("reportPermaLink")).append(":").append(GviGoogleVizJsonHelper.str("not-available")).append(",");

        // reportJson is appended raw, not quoted, so it has to be JSON text already; a null value
        // is appended by StringBuilder as the literal null. Empty layer or snapshot JSON becomes
        // the empty JSON string "".
        sb.append(GviGoogleVizJsonHelper.key("reportJson")).append(":").append(json).append(",");
        sb.append(GviGoogleVizJsonHelper.key("reportLayersJson")).append(":").append(CdStringUtils.isEmpty(layerJson) ? "\"\"" : layerJson).append(",");
        sb.append(GviGoogleVizJsonHelper.key("reportSnapshotJson")).append(":").append(CdStringUtils.isEmpty(snapshotJson) ? "\"\"" : snapshotJson);

        // The folder keys are added only when the path is non-empty and parses to more than one
        // element; subPath(0, size - 1) gives the folder path written as reportFolderPath.
        if (CdStringUtils.isNotEmpty(rPath)) {
          OlapPath folderPath = OlapPath.createFromSimplePath(rPath);
          if (folderPath != null && folderPath.size() > 1) {
            folderPath = folderPath.subPath(0, folderPath.size() - 1);

            sb.append(",");
            sb.append(GviGoogleVizJsonHelper.key("reportFolderUuid")).append(":").append(GviGoogleVizJsonHelper.str("not-available"));
            sb.append(",");
            sb.append(GviGoogleVizJsonHelper.key("reportFolderPath")).append(":").append(GviGoogleVizJsonHelper.str(folderPath.toSimplePath()));
          }
        }

        sb.append("}");
        // The whole JSON object becomes the only text cell of the only row in the one-column
        // "report-info" table.
        row.addCell(sb.toString());

        table.addRow(row);

        // A NOP cancelling context is used because the table is already built in memory and there
        // is no work left to cancel.
        GviDataTableResponse gviTable = new GviDataTableResponse(IOlapCancellingContext.NOP, dsParams, table);
        gviTable.writeResponse(request, response, createEnglishBabylonService());
      }
      catch (DataSourceException ex) {
        // A parameter-parsing failure is turned into an unchecked internal error instead of a GVI
        // error reply.
        throw new RuntimeException("internal error : unexpected GVI error", ex);
      }
      return;
    }
    else if ("login".equals(action)) {
      if (OlapLoggers.PRINT.isDebugEnabled()) {
        OlapLoggers.PRINT.debug("[printing] GVI request (login) received : " + request.getRequestURI());
      }

      String userName = request.getParameter("userName");

      // Only this fixed user name is accepted; any other value, including a missing parameter,
      // throws, and a matching login falls through to the generic dispatch below.
      if (!"ic3-fake-user".equals(userName)) {
        throw new RuntimeException("internal error : inconsistent GVI login usage");
      }
    }

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] GVI request received : " + request.getRequestURI());
    }

    processGviRequestEx(request, response, job);
  }

  /**
   * Forwards the request, wrapped with the job, to the application-wide GVI processor found
   * through the servlet context. That processor writes the response, and the logged session id is
   * the one the wrapper reports.
   */
  private void processGviRequestEx(HttpServletRequest request, HttpServletResponse response, DorveFenPrintJob job) throws IOException {
    ServletContext servletContext = request.getServletContext();

    DorveFenPrintServletHttpRequest servletRequest = new DorveFenPrintServletHttpRequest(request, job);

    DorveFenServerApplicationContext applicationContext = DorveFenServerApplicationContext.getApplicationContext(servletContext);
    DorveFenGviRequestProcessor gviRequestProcessor = applicationContext.getGviRequestProcessor();

    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] GVI request dispatching [" + request.getRequestURI() + "] [session:" + servletRequest.getSessionId() + "]");
    }

    gviRequestProcessor.processGviRequest(servletRequest, response);
  }
}
