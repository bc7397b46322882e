/*
 * Describes a print job rendered by navigating a browser (see getChromeNavigateURL) to the report
 * viewer, instead of running wkhtmltopdf, whose two setup methods throw. getChromeNavigateURL
 * builds the viewer URL: a data-source map and a print-parameter map are each turned into JSON
 * with Gson, then URL-encoded into the query. The size, margin, scale and debug-wait getters all
 * read the GviPrintParams given at construction. The page and margin getters convert lengths
 * through the local valueToInches, using the print params' page size units.
 */
package rallemex.dorvefen.server.request.processor.print;

import com.google.gson.GsonBuilder;

import rallemex.dorvefen.server.gvi.request.report.GviPrintParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintJobCommandLineMF extends DorveFenPrintJobCommandLine {
    private final String reportPath;
    @Nullable
    private final String reportParams;
    private final GviPrintParams printParams;

    public DorveFenPrintJobCommandLineMF(String reportPath, @Nullable String reportParams, GviPrintParams printParams) {
        // Zoom and dpi are passed as null; no method here builds a command line that would use
        // them.
        super(null, null);
        this.reportPath = reportPath;
        this.reportParams = reportParams;
        this.printParams = printParams;
    }

    @Override
    public boolean isMF() {
        return true;
    }

    @Override
    public void print() {
        this.printParams.print();
    }

    @Override
    public String getChromeNavigateURL(String listeningUrl, String uuid, String actionName) {
        // base url
        String printUrl = listeningUrl + uuid;
        // ic3dataSource
        Map<String,Object> ic3dataSource = new HashMap<String, Object>();
        // The viewer fetches its data from the job's own base URL plus "/gvi".
        ic3dataSource.put("url", printUrl + "/gvi");
        String ic3dataSourceJS = new GsonBuilder().create().toJson(ic3dataSource);
        // ic3printParams
        Map<String,Object> ic3printParams = new HashMap<String, Object>();
        // Only the presence of patches is signalled, as the string "true". The patch text itself
        // is stored in the HTTP session by the batch job constructor.
        String patches = printParams.getPatches();
        if (patches != null) {
            ic3printParams.put("patches", "true");
        }
        // Gson by default leaves out map entries whose value is null, so a missing getter value
        // simply does not appear in the JSON.
        ic3printParams.put("scale",          printParams.getScale());
        ic3printParams.put("pageSizeUnits",  printParams.getPageSizeUnits());
        ic3printParams.put("pageWidth",      printParams.getPageWidth());
        ic3printParams.put("pageHeight",     printParams.getPageHeight());
        ic3printParams.put("marginTop",      printParams.getMarginTop());
        ic3printParams.put("marginRight",    printParams.getMarginRight());
        ic3printParams.put("marginBottom",   printParams.getMarginBottom());
        ic3printParams.put("marginLeft",     printParams.getMarginLeft());
        Map<String,String> options = printParams.getReportingOptions();
        // Reporting options are copied after the fixed keys, so an option with the same key, such
        // as "scale", replaces the fixed value.
        for (Map.Entry<String,String> option : options.entrySet()) {
            ic3printParams.put(option.getKey(), option.getValue());
        }
        String ic3printParamsJS = new GsonBuilder().create().toJson(ic3printParams);
        // viewer url
        String url = printUrl + "/report/viewer";
        // param: ic3appLocalUrl
        String appLocalUrl = printUrl + "/report/ic3-reporting/app-local";
        // param: ic3appDocUrl
        String appDocUrl = printUrl + "/report/ic3-reporting/doc";
        // Encoded as an empty string, so ic3appDocUrlEx is present in the query but has no value.
        String appDocUrlEx = "";
        // Every value is URL-encoded before being joined. For example, the data-source JSON
        // {"url":"…/gvi"} becomes %7B%22url%22%3A%22…%2Fgvi%22%7D, and any spaces become '+'.
        return url + "?ic3mode=report" +
                "&ic3appLocalUrl="     + encodeParam(appLocalUrl) +
                "&ic3appDocUrl="       + encodeParam(appDocUrl)   +
                "&ic3appDocUrlEx="     + encodeParam(appDocUrlEx) +
                "&ic3dataSource="      + encodeParam(ic3dataSourceJS) +
                "&ic3report="          + encodeParam(this.reportPath) +
                "&ic3printParams="     + encodeParam(ic3printParamsJS);
    }

    private static String encodeParam(String value) {
        try {
            // The Java platform requires UTF-8 support, so the catch below is not reached in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // does not happen UTF-8 is always supported, if not - throw
            throw new RuntimeException(ignored);
        }
    }

    @Override
    public List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        // This job type only supports the browser-navigation path, so any wkhtmltopdf request
        // fails at once.
        throw new RuntimeException("internal error: wkhtmltopdf not supported anymore");
    }

    @Override
    public List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        throw new RuntimeException("internal error: wkhtmltopdf not supported anymore");
    }

    @Override
    public String processBodySize(String html) {
        // There are no body-size placeholders to fill on this path.
        return html;
    }

    @Override
    public int getDebugWaitTime() {
        return this.printParams.getDebugWaitingTime();
    }

    @Override
    public Double scale() {
        return this.printParams.getScale();
    }

    @Override
    public Double paperWidthInches() {
        return valueToInches(this.printParams.getPageWidth());
    }

    @Override
    public Double paperHeightInches() {
        return valueToInches(this.printParams.getPageHeight());
    }

    @Override
    public Double marginTopInches() {
        return valueToInches(this.printParams.getMarginTop());
    }

    @Override
    public Double marginRightInches() {
        return valueToInches(this.printParams.getMarginRight());
    }

    @Override
    public Double marginBottomInches() {
        return valueToInches(this.printParams.getMarginBottom());
    }

    @Override
    public Double marginLeftInches() {
        return valueToInches(this.printParams.getMarginLeft());
    }

    private double valueToInches(double value) {
        // For example, 210 with "mm" gives 210 / 25.4 ≈ 8.27, and 21 with "cm" gives 8.27 as well.
        // "in" and any other unit string return the number unchanged.
        String units = printParams.getPageSizeUnits();
        if (units.equals("mm")) {
            return value / 25.4;
        } else if (units.equals("cm")) {
            return value / 2.54;
        } else if (units.equals("in")) {
            return value;
        } else {
            return value;
        }
    }
}
