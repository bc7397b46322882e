/*
 * Prints a report in batch on the server and supports both request styles of GviPrintExQuery. The
 * client-style constructor keeps a report path and optional parameters and leaves reportState
 * null. The GviPrintParams constructor takes path and parameters from the bundle and may also
 * carry a print state. Each execution path checks that printing on the server is available, builds
 * a DorveFenPrintReportBatchJob, and runs it through the print service with the request's status
 * manager and the Babylon service. It then converts the job result into a GVI response.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintReportBatchJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintState;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GviPrintReportBatchExQuery extends GviPrintExQuery {

    private final String reportPath;
    @Nullable
    private final String reportParams;

    /**
     * Only the GviPrintParams constructor can set this, and it may still be null there. It is
     * passed to the job on the doExecuteMF path only.
     */
    @Nullable
    private final DorveFenPrintState reportState;

    public GviPrintReportBatchExQuery(final DataSourceParameters dsParameters, final String uuid,
                                      final int timeout, final Map<String, String> commandLine, @Nullable final String optionsJS,
                                      final String reportPath, @Nullable final String reportParams) {
        super(dsParameters, uuid, timeout, commandLine, optionsJS);

        this.reportPath = reportPath;
        this.reportParams = reportParams;

        this.reportState = null;
    }

    public GviPrintReportBatchExQuery(final DataSourceParameters dsParameters, final String uuid, final GviPrintParams printParams,
                                      @Nullable final DorveFenPrintState reportState) {
        super(dsParameters, uuid, printParams);

        // Copies path and parameters out of the bundle, so both execution paths can rely on the
        // reportPath and reportParams fields.
        this.reportPath = printParams.getReportPath();
        this.reportParams = printParams.getReportParams();

        this.reportState = reportState;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Print Report Batch";
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext, final OlapPrincipal principal, final DorveFenPrintService printService,
                                    final int timeout, @Nullable final String screenZoom, @Nullable final String screenDpi)
            throws InterruptedException {
        // Besides the null-service check done by the parent, this path also needs printing on the
        // server to be available. Otherwise it answers PRINT_NOT_ENABLED without building a job.
        if (!printService.isPrintOnServerAvailable()) {
            return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
        }

        // The client command line combines the screen zoom and dpi from the server configuration
        // with the client options and a false flag. rootVersion is inherited and not set in this
        // class.
        final DorveFenPrintReportBatchJob job = new DorveFenPrintReportBatchJob(printService, queryContext.getRequestClientUUID(), principal,
                                                                            rootVersion, timeout,
                                                                            new DorveFenPrintJobCommandLineFromClient(screenZoom, screenDpi, commandLine, false),
                                                                            optionsJS,
                                                                            reportPath, reportParams);

        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing started");
        }
        final DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
        final OlapBabylonService babylon = queryContext.getBabylonService();
        // Runs the job through the print service. An InterruptedException thrown here goes up to
        // GviPrintExQuery.execute, which reports it as a "cancelled" print error.
        final DorveFenPrintJobResult result = printService.execute(babylon, requests, job);

        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing completed");
        }

        // Failures inside the job come back through the result rather than as exceptions, so this
        // line produces both success and error responses.
        final GviResponse response = result.getResponse(dsParameters);

        return response;
    }

    @Override
    protected GviResponse doExecuteMF(final GviQueryContext queryContext, final OlapPrincipal principal, final DorveFenPrintService printService,
                                      final GviPrintParams printParams)
            throws InterruptedException {
        if (!printService.isPrintOnServerAvailable()) {
            return new GviGenericErrorResponse(dsParameters, new GviError(GviErrorCode.PRINT_NOT_ENABLED));
        }

        // On this path the job is built from the bundle and the optional state alone. The
        // optionsJS and command-line fields, which are null and empty here, are not used.
        final DorveFenPrintReportBatchJob job = new DorveFenPrintReportBatchJob(printService, queryContext.getRequestClientUUID(), principal,
                                                                            printParams, reportState);
        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing started (MF)");
        }

        final DorveFenRequestStatusManager requests = queryContext.getRequestStatusManager();
        final OlapBabylonService babylon = queryContext.getBabylonService();
        final DorveFenPrintJobResult result = printService.execute(babylon, requests, job);

        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing completed (MF)");
        }

        final GviResponse response = result.getResponse(dsParameters);
        // The extra completion log includes the response's friendly type. It sits inside the debug
        // check so that the message is not built unless debug logging is on.
        if (OlapLoggers.PRINT.isDebugEnabled()) {
            OlapLoggers.PRINT.debug("[printing] report (batch) printing completed (MF) : " + response.getFriendlyType());
        }

        return response;
    }

}
