/*
 * Runs a server-side print of a report snapshot and its optional embedded snapshots, with the
 * print options supplied as a client command-line map. The constructor hands the request settings
 * to GviPrintExQuery and keeps the master snapshot and embedded list for later. When doExecute is
 * called, it first answers PRINT_NOT_ENABLED if the print service cannot print on the server.
 * Otherwise it builds a DorveFenPrintReportJob from the stored and inherited values and runs it
 * through the print service with the context's Babylon service and request status manager. The job
 * result then produces the GVI response itself.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromClient;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintReportExQuery extends GviPrintExQuery {
  /**
   * Main report snapshot, passed unchanged into every job this query builds.
   */
  private final OlapDocsReportSnapshotData master;
  /**
   * May be null; it is forwarded to the job as it is, without a null or empty check here.
   */
  @Nullable
  private final List<OlapDocsReportSnapshotData> embeddeds;

  public GviPrintReportExQuery(DataSourceParameters dsParameters,
                               String requestIdentifier,
                               int timeout,
                               Map<String, String> commandLine,
                               @Nullable String optionsJS,
                               OlapDocsReportSnapshotData master,
                               @Nullable List<OlapDocsReportSnapshotData> embeddeds) {
    // The command-line map and optionsJS are kept by the superclass; doExecute reads them back as
    // the inherited commandLine and optionsJS fields, together with rootVersion and dsParameters.
    super(dsParameters, requestIdentifier, timeout, commandLine, optionsJS);
    this.master = master;
    this.embeddeds = embeddeds;
  }

  @NotNull
  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Print Report";
  }

  @NotNull
  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext,
                                  final OlapPrincipal principal,
                                  final DorveFenPrintService printService,
                                  int timeout,
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws InterruptedException {
    // The availability check comes before the job is built, so a disabled server never receives a
    // job.
    if (!printService.isPrintOnServerAvailable()) {
      return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    // The command line is built with false as its last argument, whereas the test-page queries
    // pass true.
    DorveFenPrintReportJob job =
      new DorveFenPrintReportJob(printService,
                               queryContext.getRequestClientUUID(),
                               principal,
                               rootVersion,
                               timeout,
                               new DorveFenPrintJobCommandLineFromClient(zoom, dpi, commandLine, false),
                               optionsJS,
                               master,
                               embeddeds);
    // The isDebugEnabled guard skips building the concatenated session and user message when debug
    // logging is off.
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing started [session:" + queryContext.getSessionId() + "] [" + queryContext.getUserName() + "]");
    }
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    OlapBabylonService babylon = queryContext.getBabylonService();
    // The result is taken directly from this call, so the completion message below is logged only
    // after execute has returned.
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing completed");
    }
    // The result builds the response from the request's data-source parameters, so success and
    // failure are both shaped by the job result rather than by this class.
    return result.getResponse(dsParameters);
  }

}
