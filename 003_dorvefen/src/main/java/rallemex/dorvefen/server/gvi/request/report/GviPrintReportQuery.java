/*
 * Runs a server-side print of a report snapshot and its optional embedded snapshots, with the
 * output sized from page settings. The constructor passes page size and orientation to
 * GviPrintQuery and keeps the snapshots. doExecute answers PRINT_NOT_ENABLED when server printing
 * is unavailable. Otherwise it builds a DorveFenPrintReportJob whose server-style command line
 * carries zoom, dpi, page width and page height. The job runs through the print service with the
 * context's Babylon service and request status manager, and the result turns itself into the GVI
 * response.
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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromServer;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintReportQuery extends GviPrintQuery {
  /**
   * Main report snapshot, passed to the job without change.
   */
  private final OlapDocsReportSnapshotData master;
  /**
   * May be null; no check is made here.
   */
  @Nullable
  private final List<OlapDocsReportSnapshotData> embeddeds;

  public GviPrintReportQuery(DataSourceParameters dsParameters,
                             String requestIdentifier,
                             int timeout,
                             String pageSize,
                             String pageOrientation,
                             @Nullable String optionsJS,
                             OlapDocsReportSnapshotData master,
                             @Nullable List<OlapDocsReportSnapshotData> embeddeds) {
    // optionsJS is stored by the superclass and read back as the inherited field when the job is
    // built.
    super(dsParameters, requestIdentifier, timeout, pageSize, pageOrientation, optionsJS);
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
                                  String pageWidth,
                                  String pageHeight,
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws InterruptedException {
    // The check comes first, so no job object is created when the server cannot print.
    if (!printService.isPrintOnServerAvailable()) {
      return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    // The page width and height given to doExecute go into the command line alongside zoom and
    // dpi.
    DorveFenPrintReportJob job =
      new DorveFenPrintReportJob(printService,
                               queryContext.getRequestClientUUID(),
                               principal,
                               rootVersion,
                               timeout,
                               new DorveFenPrintJobCommandLineFromServer(zoom, dpi, pageWidth, pageHeight),
                               optionsJS,
                               master,
                               embeddeds);
    // The guard avoids building the session and user string when debug logging is disabled.
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing started [session:" + queryContext.getSessionId() + "] [" + queryContext.getUserName() + "]");
    }
    OlapBabylonService babylon = queryContext.getBabylonService();
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    // The completion message below is logged only after this call returns with a result.
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing completed");
    }
    // Success and failure responses both come from the job result, so this method has no branch of
    // its own for a failed print.
    return result.getResponse(dsParameters);
  }

}
