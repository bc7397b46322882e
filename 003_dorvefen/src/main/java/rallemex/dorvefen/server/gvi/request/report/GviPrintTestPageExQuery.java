/*
 * Prints a server-side test page using options from a client command-line map. Zoom and dpi given
 * to the constructor take precedence over those passed into doExecute. doExecute answers
 * PRINT_NOT_ENABLED when server printing is unavailable. Otherwise it resolves zoom and dpi and
 * builds a DorveFenPrintTestPageJob whose client command line has true as its last flag. It then
 * runs the job through the print service with the context's request status manager and Babylon
 * service, and the result builds the response.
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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromClient;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintTestPageJob;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintTestPageExQuery extends GviPrintExQuery {
  /**
   * Zoom set at construction; when non-empty it overrides the zoom argument given to doExecute.
   */
  @Nullable
  private final String zoom;
  /**
   * dpi set at construction, with the same precedence over the doExecute argument as zoom.
   */
  @Nullable
  private final String dpi;

  public GviPrintTestPageExQuery(DataSourceParameters dsParameters,
                                 String requestIdentifier,
                                 int timeout,
                                 Map<String, String> commandLine,
                                 @Nullable String zoom,
                                 @Nullable String dpi) {
    // A test page has no report options, so null is passed as optionsJS.
    super(dsParameters, requestIdentifier, timeout, commandLine, null);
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
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws InterruptedException {
    if (!printService.isPrintOnServerAvailable()) {
      return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    String jobZoom;
    // Example: a constructed zoom of "150" and an argument of "100" give "150"; a null or empty
    // constructed zoom gives "100", or null if the argument is null as well.
    if (CdStringUtils.isNotEmpty(this.zoom)) {
      jobZoom = this.zoom;
    } else {
      jobZoom = zoom;
    }
    String jobDpi;
    // Resolved the same way as zoom, so the two values can come from different sources.
    if (CdStringUtils.isNotEmpty(this.dpi)) {
      jobDpi = this.dpi;
    } else {
      jobDpi = dpi;
    }
    // The test-page job takes no snapshots or options script, and its command line passes true
    // where the report queries pass false.
    DorveFenPrintTestPageJob job =
      new DorveFenPrintTestPageJob(printService,
                                 queryContext.getRequestClientUUID(),
                                 principal,
                                 rootVersion,
                                 timeout,
                                 new DorveFenPrintJobCommandLineFromClient(jobZoom, jobDpi, commandLine, true));
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    OlapBabylonService babylon = queryContext.getBabylonService();
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] test report printing done");
    }
    // The job result builds the GVI response, whether the test page succeeded or failed.
    return result.getResponse(dsParameters);
  }

}
