/*
 * A report print job for batch use that keeps the report path, parameters, optional saved state,
 * output PDF name and optional widget export settings. One constructor takes a ready-made command
 * line. The others build a browser-navigation command line from GviPrintParams and store the
 * report state and patches in the principal's HTTP session, where the viewer request can later
 * find them. The PDF and widget file names are worked out from the given file name or, if none is
 * given, from the last segment of the report path.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.server.gvi.request.report.GviPrintParams;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintReportBatchJob extends DorveFenAbstractPrintReportJob {
    private final String reportPath;
    @Nullable
    private final String reportParams;
    @Nullable
    private final DorveFenPrintState reportState;
    private final String pdfName;
    @Nullable
    private final String widgetId;
    @Nullable
    private final String widgetFormat;
    @Nullable
    private final String widgetFileName;

    public DorveFenPrintReportBatchJob(DorveFenPrintService printService, String requestUUID, OlapPrincipal principal, @Nullable String rootVersion, int timeout, DorveFenPrintJobCommandLine commandLine, @Nullable String optionsJS, String reportPath, @Nullable String reportParams) {
        // Legacy path: there is no saved state, no widget settings, no snapshot master or
        // embeddeds, and the PDF name comes from the report path alone.
        super(printService, requestUUID, principal, rootVersion, timeout, commandLine, optionsJS, null, null);
        this.reportPath = reportPath;
        this.reportParams = reportParams;
        this.reportState = null;
        this.pdfName = setupPdfName(reportPath, null);
        this.widgetId = null;
        this.widgetFormat = null;
        this.widgetFileName = null;
    }

    public DorveFenPrintReportBatchJob(DorveFenPrintService printService, String requestUUID, OlapPrincipal principal, GviPrintParams printParams, @Nullable DorveFenPrintState reportState) {
        this(printService, requestUUID, principal, printParams, reportState, null, null, null);
    }

    public DorveFenPrintReportBatchJob(DorveFenPrintService printService, String requestUUID, OlapPrincipal principal, GviPrintParams printParams, @Nullable DorveFenPrintState reportState, @Nullable String widgetId, @Nullable String widgetFormat, @Nullable String widgetFileName) {
        // The timeout, report path and parameters all come from printParams, and rootVersion and
        // the options JS are null.
        super(
            printService, requestUUID, principal, null, printParams.getTimeout(),
            new DorveFenPrintJobCommandLineMF(printParams.getReportPath(), printParams.getReportParams(), printParams),
            null,
            null,
            null
         );
        // update
        this.reportPath   = printParams.getReportPath();
        this.reportParams = printParams.getReportParams();
        this.reportState  = reportState;
        this.pdfName      = setupPdfName(reportPath, printParams.getFileName());
        // requestingPrincipalHttpSession is set up by the parent constructor, so it can be used
        // here. A null state is stored too, replacing any earlier one.
        requestingPrincipalHttpSession.setReportState(reportState);
        requestingPrincipalHttpSession.setReportPatches(printParams.getPatches());
        // report state
        if (reportState == null) {
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] set report state: none");
            }
        } else {
            if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {
                OlapLoggers.DOC_REPOSITORY.debug("[docs] set report state: ok");
            }
        }
        // other
        this.widgetId       = widgetId;
        this.widgetFormat   = widgetFormat;
        this.widgetFileName = widgetFileName;
    }

    /**
     * "Sales.PDF" is kept as is and "Sales" becomes "Sales.pdf". With no file name,
     * "/reports/sales/q1" gives "q1.pdf", and "/reports/sales/" also gives "sales.pdf" because
     * split drops trailing empty strings.
     */
    private static String setupPdfName(String reportPath, @Nullable String fileName) {
        if (fileName != null) {
            if (fileName.toLowerCase().endsWith(".pdf")) {
                return fileName;
            } else {
                return fileName + ".pdf";
            }
        } else {
            String name = "dorveFen-report.pdf";
            try {
                String[] parts = reportPath.split("/");
                if (parts != null && parts.length > 0) {
                    name = parts[parts.length - 1] + ".pdf";
                }
            } catch (RuntimeException ex) {
                // never happen, but just to be safe
                OlapLoggers.PRINT.warn("[printing] could not setup the report PDF name for : " + reportPath, ex);
            }
            return name;
        }
    }

    @Override
    public String getReportPath() {
        return reportPath;
    }

    @Override
    @Nullable
    public String getReportParams() {
        return reportParams;
    }

    @Override
    @Nullable
    public DorveFenPrintState getReportState() {
        return reportState;
    }

    @Override
    public String getPdfName() {
        return pdfName;
    }

    @Override
    @Nullable
    public String getWidgetId() {
        return widgetId;
    }

    @Override
    public String getWidgetFormat() {
        // A null or empty format falls back to "xlsx", and "CSV" becomes "csv", so the extension
        // is always lower case.
        return CdStringUtils.isNotEmpty(widgetFormat) ? widgetFormat.toLowerCase() : "xlsx";
    }

    @Override
    public String getWidgetFileName() {
        // With format "xlsx", "data" becomes "data.xlsx" and "Data.XLSX" is kept as is. With no
        // file name, the PDF name "q1.pdf" and widget "w1" give "q1.w1.xlsx".
        String ext = "." + getWidgetFormat();
        if (CdStringUtils.isNotEmpty(this.widgetFileName)) {
            if (this.widgetFileName.toLowerCase().endsWith(ext)) {
                return widgetFileName;
            } else {
                return widgetFileName + ext;
            }
        } else {
            return getPdfName().replace(".pdf", "." + widgetId + ext);
        }
    }
}
