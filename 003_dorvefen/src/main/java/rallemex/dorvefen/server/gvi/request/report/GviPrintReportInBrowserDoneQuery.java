/*
 * Tells the server that a report printed in the browser is finished, so the print service can drop
 * that job from its executing jobs. It overrides execute and reads the print service and the job
 * UUID from the server request context. It always answers with a data-table response that has no
 * table. The doExecute hook inherited from GviPrintQuery is not used by this class and throws if
 * it is called.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequest;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintReportInBrowserDoneQuery extends GviPrintQuery {
  public GviPrintReportInBrowserDoneQuery(DataSourceParameters dsParameters,
                                          String requestIdentifier) {
    // Passes a timeout of 0, "?" for page size and orientation, and null options, because execute
    // here reads none of these values.
    super(dsParameters, requestIdentifier, 0, "?", "?", null);
  }

  @NotNull
  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Print Report In Browser Done";
  }

  @Override
  public GviResponse execute(GviQueryContext queryContext) {
    DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
    DorveFenPrintService printService = requestContext.getPrintService();
    // A missing print service is reported as PRINT_NOT_ENABLED; here the test is for null, not
    // isPrintOnServerAvailable.
    if (printService == null) {
      return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
    }
    DorveFenGviServerRequest request = requestContext.getRequest();
    String jobUUID = request.getPrintJobUUID();
    // A request that carries no job UUID still succeeds: removal is skipped, and the debug line
    // logs the UUID as null.
    if (jobUUID != null) {
      printService.removeExecutingJob(jobUUID);
    }
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing in-browser done (" + jobUUID + ")");
    }
    // The null table gives the client an acknowledgement that carries no data.
    return new GviDataTableResponse(queryContext, dsParameters, null);
  }

  @NotNull
  @Override
  protected GviResponse doExecute(GviQueryContext queryContext,
                                  OlapPrincipal principal,
                                  DorveFenPrintService printService,
                                  int timeout,
                                  String pageWidth,
                                  String pageHeight,
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws TypeMismatchException, InterruptedException {
    // Any call reaching this method signals misuse, since this class does all its work in execute.
    throw new RuntimeException("internal error : inconsistent method usage");
  }

}
