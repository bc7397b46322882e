/*
 * Prints a report in batch on the server using only the GviPrintQuery path. The paper width and
 * height, the screen zoom and the dpi that the parent reads from configuration are passed to the
 * job as a server-built command line. The job is run through the print service, and its result
 * becomes the GVI response. The only print-availability check on this path is the parent's null
 * print service check. No isPrintOnServerAvailable call is made here.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLineFromServer;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportBatchJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import org.jetbrains.annotations.Nullable;

public class GviPrintReportBatchQuery extends GviPrintQuery {

    private final String reportPath;

    public GviPrintReportBatchQuery(final DataSourceParameters dsParameters, final String uuid,
                                    final int timeout, final String pageSize, final String pageOrientation, @Nullable final String optionsJS,
                                    final String reportPath) {
        super(dsParameters, uuid, timeout, pageSize, pageOrientation, optionsJS);

        this.reportPath = reportPath;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Print Report Batch";
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext, final OlapPrincipal principal, final DorveFenPrintService printService,
                                    final int timeout, final String pageWidth, final String pageHeight,
                                    @Nullable final String screenZoom, @Nullable final String screenDpi)
            throws InterruptedException {
        // The job gets no report parameters because this query holds only a path. The command line
        // is built from configuration values, not from client options.
        final DorveFenPrintReportBatchJob job = new DorveFenPrintReportBatchJob(printService, queryContext.getRequestClientUUID(), principal,
                                                                            rootVersion, timeout,
                                                                            new DorveFenPrintJobCommandLineFromServer(screenZoom, screenDpi, pageWidth, pageHeight),
                                                                            optionsJS,
                                                                            reportPath, null);

        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing started");
        }

        final OlapBabylonService babylon = queryContext.getBabylonService();
        final DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
        // Blocks the caller until the print service returns a result. An interrupt escapes as
        // InterruptedException, and GviPrintQuery.execute turns it into a "cancelled" print error.
        final DorveFenPrintJobResult result = printService.execute(babylon, requests, job);

        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing completed");
        }

        // Both success and failure of the job are expressed through this result, so no exception
        // handling is needed here apart from interruption.
        final GviResponse response = result.getResponse(dsParameters);

        return response;
    }

}
