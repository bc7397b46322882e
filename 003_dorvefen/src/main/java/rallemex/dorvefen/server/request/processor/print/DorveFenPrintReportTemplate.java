/*
 * Produces the page HTML for a report print job by taking the parent's raw template and filling
 * its placeholders in a fixed sequence. The fill covers paths, the CSRF token, the escaped report
 * name, the report parameters, the body size (through the job's command line), the in-browser flag
 * and the options script. Each step is a plain String.replace, so a marker missing from the
 * template is silently left unfilled.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class DorveFenPrintReportTemplate extends DorveFenPrintTemplate {
    public DorveFenPrintReportTemplate(OlapRuntime runtime, DorveFenPrintComponentConfiguration configuration, OlapReportingComponentConfiguration reportingConfiguration, OlapDocsRepository docs, String listeningUrl) {
        super(runtime, configuration, reportingConfiguration, docs, listeningUrl);
    }

    public String createHtml(@Nullable String csrfToken, DorveFenAbstractPrintReportJob job) {
        String html = createRawHtml(job, false);
        // paths
        html = processPaths(job, html);
        // CSRF token
        if (csrfToken != null) {
            // With a null token, the marker text stays in the page.
            html = html.replace("ic3-CSRF-Token (DO NOT REMOVE - USED TO GENERATE FILES)", csrfToken);
        }
        // report name
        String reportName = job.getReportPath();
        // Escaping for JavaScript keeps quotes or backslashes in the path from ending the string
        // literal the name is placed in.
        String reportName_ = StringEscapeUtils.escapeJavaScript(reportName);
        html = html.replace("_IC3_REPORT_NAME_", reportName_);
        // report params
        String reportParams = job.getReportParams();
        if (!CdStringUtils.isEmpty(reportParams)) {
            // The parameters are inserted as a raw JavaScript expression, and only where the
            // template contains exactly "params: {}".
            html = html.replace("params: {}", "params: " + reportParams);
        }
        // body sizes
        html = processBodySize(job, html);
        // in browser
        if (job.isInBrowser()) {
            // The quoted placeholder, quotes included, is replaced, so the script sees a boolean
            // rather than a string.
            html = html.replace("'_IC3_IN_BROWSER_'", "true");
        } else {
            html = html.replace("'_IC3_IN_BROWSER_'", "false");
        }
        // options
        String optionsJS = job.getOptionsJS();
        if (optionsJS != null && CdStringUtils.isNotEmpty(optionsJS)) {
            html = html.replace("_IC3_OPTIONS_JS_", optionsJS);
        } else {
            // Options that are empty still clear the marker, so no placeholder text reaches the
            // script.
            html = html.replace("_IC3_OPTIONS_JS_", "");
        }
        return html;
    }
}
