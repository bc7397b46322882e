/*
 * Carries every setting for a GviPrintParams print request in one object: application URLs, report
 * path and parameters, patches, timeout, page geometry, output file name and free-form reporting
 * options. Values are fixed at construction and read back through getters, and the only one
 * changed on the way in is a null debug waiting time, which becomes 0. print writes most of the
 * settings to the print log for diagnosis. asInt and asDouble are static helpers that turn
 * optional string values into numbers, with 0 as the fallback.
 */
package rallemex.dorvefen.server.gvi.request.report;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GviPrintParams {

    //        params
    private final String appUrl;
    private final String appLocalUrl;
    private final String appCustomizationUrl;
    private final String reportPath;
    @Nullable
    private final String reportParams;

    @Nullable
    private final String patches;

    private final int timeout;
    private final int debugWaitingTime;

    /**
     * The page width, height and margins are stored as given. Their unit is whatever pageSizeUnits
     * names, and no conversion happens here.
     */
    private final double scale;
    private final String pageSizeUnits;
    private final double pageWidth;
    private final double pageHeight;
    private final double marginTop;
    private final double marginRight;
    private final double marginLeft;
    private final double marginBottom;

    @Nullable
    private final String fileName;

    /**
     * The constructor stores this map reference as given and the getter returns the same
     * reference, so a caller that changes the map afterwards changes what this object reports.
     */
    private final Map<String, String> reportingOptions;

    public GviPrintParams(final String appUrl, final String appLocalUrl, final String appCustomizationUrl,
                          final String reportPath, @Nullable final String reportParams,
                          @Nullable final String patches,
                          final int timeout, @Nullable final Integer debugWaitingTime,
                          final double scale, final String pageSizeUnits, final double pageWidth, final double pageHeight,
                          final double marginTop, final double marginRight, final double marginLeft, final double marginBottom,
                          @Nullable final String fileName,
                          final Map<String, String> reportingOptions) {
        this.appUrl = appUrl;
        this.appLocalUrl = appLocalUrl;
        this.appCustomizationUrl = appCustomizationUrl;
        this.reportPath = reportPath;
        this.reportParams = reportParams;

        this.patches = patches;

        this.timeout = timeout;
        // Unboxing a null Integer would throw a NullPointerException, so null is mapped to 0
        // before assignment. For example, null gives 0 and 1500 gives 1500.
        this.debugWaitingTime = debugWaitingTime != null ? debugWaitingTime : 0;

        this.scale = scale;
        this.pageSizeUnits = pageSizeUnits;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginLeft = marginLeft;
        this.marginBottom = marginBottom;

        this.fileName = fileName;

        this.reportingOptions = reportingOptions;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getAppLocalUrl() {
        return appLocalUrl;
    }

    public String getAppCustomizationUrl() {
        return appCustomizationUrl;
    }

    public String getReportPath() {
        return reportPath;
    }

    @Nullable
    public String getReportParams() {
        return reportParams;
    }

    @Nullable
    public String getPatches() {
        return patches;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getDebugWaitingTime() {
        return debugWaitingTime;
    }

    public double getScale() {
        return scale;
    }

    public String getPageSizeUnits() {
        return pageSizeUnits;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public double getMarginRight() {
        return marginRight;
    }

    public double getMarginLeft() {
        return marginLeft;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getReportingOptions() {
        return reportingOptions;
    }

    /**
     * Logs a subset of the settings at info level, one line per value, with blank separator lines.
     * appLocalUrl, appCustomizationUrl and reportParams are not logged. Margins are printed in the
     * order top, right, bottom, left, and the reporting options follow in the map's iteration
     * order.
     */
    public void print() {
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing] server options (MF)");
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]            app URL : " + appUrl);
        OlapLoggers.PRINT.info("[printing]             report : " + reportPath);
        OlapLoggers.PRINT.info("[printing]            timeout : " + timeout);
        OlapLoggers.PRINT.info("[printing]   debugWaitingTime : " + debugWaitingTime);
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]           fileName : " + fileName);
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]            patches : " + patches);
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]              scale : " + scale);
        OlapLoggers.PRINT.info("[printing]      pageSizeUnits : " + pageSizeUnits);
        OlapLoggers.PRINT.info("[printing]          pageWidth : " + pageWidth);
        OlapLoggers.PRINT.info("[printing]         pageHeight : " + pageHeight);
        OlapLoggers.PRINT.info("[printing]          marginTop : " + marginTop);
        OlapLoggers.PRINT.info("[printing]        marginRight : " + marginRight);
        OlapLoggers.PRINT.info("[printing]       marginBottom : " + marginBottom);
        OlapLoggers.PRINT.info("[printing]         marginLeft : " + marginLeft);
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing] reporting options (MF)");
        OlapLoggers.PRINT.info("[printing] ");
        for (Map.Entry<String, String> entry : reportingOptions.entrySet()) {
            OlapLoggers.PRINT.info("[printing] " + entry.getKey() + " : " + entry.getValue());
        }
        OlapLoggers.PRINT.info("[printing] ");
    }

    /**
     * When CdStringUtils.isNotEmpty does not accept the value, the result is 0. Otherwise
     * Integer.parseInt applies its strict rules. For example, "42" gives 42, while "2.5" and " 3"
     * both throw NumberFormatException because parseInt allows neither a fraction nor surrounding
     * spaces.
     */
    public static int asInt(final String value) {
        if (CdStringUtils.isNotEmpty(value)) {
            return Integer.parseInt(value);
        }
        else {
            return 0;
        }
    }

    /**
     * Falls back to 0 the same way as asInt. Double.parseDouble trims leading and trailing
     * whitespace, so " 2.5" gives 2.5. Non-numeric text such as "abc" throws
     * NumberFormatException.
     */
    public static double asDouble(final String value) {
        if (CdStringUtils.isNotEmpty(value)) {
            return Double.parseDouble(value);
        }
        else {
            return 0;
        }
    }

}
