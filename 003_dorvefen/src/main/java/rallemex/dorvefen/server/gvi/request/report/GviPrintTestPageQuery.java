/*
 * Prints a server-side test page sized from page settings. The constructor passes page size and
 * orientation to GviPrintQuery, with null options, and keeps its own zoom and dpi. When doExecute
 * is called, it returns PRINT_NOT_ENABLED if server printing is unavailable. Otherwise it picks
 * zoom and dpi, preferring the constructed values when they are non-empty, and builds a
 * DorveFenPrintTestPageJob with a server-style command line of zoom, dpi, page width and page
 * height. The job runs through the print service, and the result builds the response.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintTestPageJob;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintTestPageQuery extends GviPrintQuery {
  /**
   * Constructed zoom, which takes precedence over the doExecute argument when non-empty.
   */
  @Nullable
  private final String zoom;
  /**
   * Constructed dpi, chosen with the same rule as zoom.
   */
  @Nullable
  private final String dpi;

  public GviPrintTestPageQuery(DataSourceParameters dsParameters,
                               String requestIdentifier,
                               int timeout,
                               String pageSize,
                               String pageOrientation,
                               @Nullable String zoom,
                               @Nullable String dpi) {
    // null is passed for optionsJS, since a test page carries no report options script.
    super(dsParameters, requestIdentifier, timeout, pageSize, pageOrientation, null);
    this.zoom = zoom;
    this.dpi = dpi;
  }

  @NotNull
  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Print Test Page";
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
    if (!printService.isPrintOnServerAvailable()) {
      return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    String jobZoom;
    // Example: a constructed zoom of "" with an argument of "120" yields "120", while a
    // constructed zoom of "80" yields "80" whatever the argument is.
    if (CdStringUtils.isNotEmpty(this.zoom)) {
      jobZoom = this.zoom;
    } else {
      jobZoom = zoom;
    }
    String jobDpi;
    // dpi falls back independently of zoom, so one value can come from the constructor and the
    // other from the argument.
    if (CdStringUtils.isNotEmpty(this.dpi)) {
      jobDpi = this.dpi;
    } else {
      jobDpi = dpi;
    }
    // Unlike the report jobs, this one receives no snapshots and no options script, only the
    // resolved zoom and dpi plus the page width and height.
    DorveFenPrintTestPageJob job =
      new DorveFenPrintTestPageJob(printService,
                                 queryContext.getRequestClientUUID(),
                                 principal,
                                 rootVersion,
                                 timeout,
                                 new DorveFenPrintJobCommandLineFromServer(jobZoom, jobDpi, pageWidth, pageHeight));
    OlapBabylonService babylon = queryContext.getBabylonService();
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] test report printing done");
    }
    // The job result forms the response for both outcomes, so this method adds no error handling
    // after execute.
    return result.getResponse(dsParameters);
  }

}
