/*
 * Prepares a report snapshot and its optional embedded snapshots for printing in the browser, with
 * the options supplied as a client command-line map, and returns the URL the browser should open.
 * doExecute builds a DorveFenPrintReportInBrowserJob and runs it through the print service with
 * the context's Babylon service and request status manager. It then checks the result. An
 * in-browser result that carries a URL becomes a one-column, one-row data table. Anything else
 * becomes a PRINT_ERROR response carrying the result's error text. Unlike the server-side report
 * queries, there is no isPrintOnServerAvailable check before the job is built.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviGenericErrorResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.request.processor.print.DorveFenInBrowserPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromClient;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportInBrowserJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintReportInBrowserExQuery extends GviPrintExQuery {
  /**
   * Main report snapshot, passed as-is into the in-browser job.
   */
  private final OlapDocsReportSnapshotData master;
  /**
   * May be null; the job receives it unchanged.
   */
  @Nullable
  private final List<OlapDocsReportSnapshotData> embeddeds;

  public GviPrintReportInBrowserExQuery(DataSourceParameters dsParameters,
                                        String requestIdentifier,
                                        int timeout,
                                        Map<String, String> commandLine,
                                        @Nullable String optionsJS,
                                        OlapDocsReportSnapshotData master,
                                        @Nullable List<OlapDocsReportSnapshotData> embeddeds) {
    super(dsParameters, requestIdentifier, timeout, commandLine, optionsJS);
    this.master = master;
    this.embeddeds = embeddeds;
  }

  @NotNull
  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Print Report In Browser";
  }

  @NotNull
  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext,
                                  final OlapPrincipal principal,
                                  final DorveFenPrintService printService,
                                  int timeout,
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws TypeMismatchException, InterruptedException {
    // The command line comes from the client map with false as the last flag, the same as the
    // server-side report Ex query.
    DorveFenPrintReportInBrowserJob job =
      new DorveFenPrintReportInBrowserJob(printService,
                                        queryContext.getRequestClientUUID(),
                                        principal,
                                        rootVersion,
                                        timeout,
                                        new DorveFenPrintJobCommandLineFromClient(zoom, dpi, commandLine, false),
                                        optionsJS,
                                        master,
                                        embeddeds);
    OlapBabylonService babylon = queryContext.getBabylonService();
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    // execute is declared to return the general result type, so the in-browser URL has to be
    // reached through the cast below.
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing in-browser-ex ready");
    }
    // The instanceof test guards the cast. A result of any other type, or an in-browser result
    // whose URL is null, falls through to the error branch.
    if (result instanceof DorveFenInBrowserPrintJobResult) {
      URL url = ((DorveFenInBrowserPrintJobResult) result).getUrl();
      if (url != null) {
        // The table has a single TEXT column with id "url" and label "URL", and one row holding
        // the URL's string form from toExternalForm. Clients must read that column id.
        DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("url", ValueType.TEXT, "URL"));
        TableRow row = new TableRow();
        row.addCell(url.toExternalForm());
        table.addRow(row);
        return new GviDataTableResponse(queryContext, dsParameters, table);
      }
    }
    // The error text may be null; it is placed into the GviError without any check.
    String error = result.getError();
    return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_ERROR, error));
  }

}
