/*
 * Prepares a report snapshot and its optional embedded snapshots for printing in the browser,
 * sized from page settings, and returns the URL the browser should open. The constructor passes
 * page size and orientation to GviPrintQuery. doExecute then receives page width and height and
 * builds a DorveFenPrintJobCommandLineFromServer from them together with zoom and dpi. The
 * DorveFenPrintReportInBrowserJob runs through the print service using the context's Babylon
 * service and request status manager. A URL-bearing in-browser result is returned as a one-row
 * data table; any other outcome becomes a PRINT_ERROR response.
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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromServer;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportInBrowserJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GviPrintReportInBrowserQuery extends GviPrintQuery {
  /**
   * Main report snapshot, forwarded unchanged to the job.
   */
  private final OlapDocsReportSnapshotData master;
  /**
   * May be null and is forwarded unchanged.
   */
  @Nullable
  private final List<OlapDocsReportSnapshotData> embeddeds;

  public GviPrintReportInBrowserQuery(DataSourceParameters dsParameters,
                                      String requestIdentifier,
                                      int timeout,
                                      String pageSize,
                                      String pageOrientation,
                                      @Nullable String optionsJS,
                                      OlapDocsReportSnapshotData master,
                                      @Nullable List<OlapDocsReportSnapshotData> embeddeds) {
    // Page size and orientation are consumed by the superclass; this class only ever sees the
    // width and height that arrive in doExecute.
    super(dsParameters, requestIdentifier, timeout, pageSize, pageOrientation, optionsJS);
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
                                  String pageWidth,
                                  String pageHeight,
                                  @Nullable String zoom,
                                  @Nullable String dpi) throws TypeMismatchException, InterruptedException {
    // The server-style command line takes zoom, dpi, pageWidth and pageHeight in that order,
    // instead of a client map.
    DorveFenPrintReportInBrowserJob job =
      new DorveFenPrintReportInBrowserJob(printService,
                                        queryContext.getRequestClientUUID(),
                                        principal,
                                        rootVersion,
                                        timeout,
                                        new DorveFenPrintJobCommandLineFromServer(zoom, dpi, pageWidth, pageHeight),
                                        optionsJS,
                                        master,
                                        embeddeds);
    OlapBabylonService babylon = queryContext.getBabylonService();
    DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
    // No server-print availability check precedes this call, unlike GviPrintReportQuery.
    DorveFenPrintJobResult result = printService.execute(babylon, requests, job);
    if (OlapLoggers.PRINT.isDebugEnabled()) {
      OlapLoggers.PRINT.debug("[printing] report printing in-browser ready");
    }
    // A result of a different type, or one whose URL is null, skips the table and falls to the
    // error response below.
    if (result instanceof DorveFenInBrowserPrintJobResult) {
      URL url = ((DorveFenInBrowserPrintJobResult) result).getUrl();
      if (url != null) {
        // One TEXT column with id "url" and label "URL", and one row holding url.toExternalForm();
        // this is the layout the client reads the link from.
        DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("url", ValueType.TEXT, "URL"));
        TableRow row = new TableRow();
        row.addCell(url.toExternalForm());
        table.addRow(row);
        return new GviDataTableResponse(queryContext, dsParameters, table);
      }
    }
    // getError may return null, and it is passed to the PRINT_ERROR GviError as it is.
    String error = result.getError();
    return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_ERROR, error));
  }

}
