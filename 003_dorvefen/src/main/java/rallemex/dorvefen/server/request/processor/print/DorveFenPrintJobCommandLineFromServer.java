/*
 * Builds wkhtmltopdf argument lists from a page width and height chosen on the server, with all
 * four margins set to "0" and smart shrinking disabled. The report variant adds a --window-status
 * value that the test-page variant leaves out. The same width and height strings are also
 * substituted into the HTML body placeholders and converted to inches, so a single units string
 * drives the command line, the page markup and the size getters.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintJobCommandLineFromServer extends DorveFenPrintJobCommandLine {
    /**
     * These are sent verbatim as --page-width and --page-height arguments and inserted into the
     * HTML, so they must be in a unit form that both accept.
     */
    private final String pageWidth;
    private final String pageHeight;

    public DorveFenPrintJobCommandLineFromServer(@Nullable String zoom, @Nullable String dpi, String pageWidth, String pageHeight) {
        super(zoom, dpi);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    @Override
    public List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        // wkhtmltopdf
        String url = listeningUrl + uuid + "/command?action=printReport";
        OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
        // Zoom, dpi, the URL and the PDF path are appended after these fixed options, keeping the
        // URL and output path as the final two arguments.
        List<String> commands = new ArrayList<String>(Arrays.asList(
                wkhtmltopdf,
                "--window-status", "ic3reportRendered:true",
                "--disable-smart-shrinking",
                "--margin-top",    "0",
                "--margin-right",  "0",
                "--margin-bottom", "0",
                "--margin-left",   "0",
                "--page-width",  pageWidth,
                "--page-height", pageHeight));
        setupZoom(commands);
        setupDpi(commands);
        commands.add(url);
        commands.add(pdf);
        return commands;
    }

    @Override
    public List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        String url = listeningUrl + uuid + "/command?action=printTestPage";
        OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
        List<String> commands = new ArrayList<String>(Arrays.asList(
                wkhtmltopdf,
                "--disable-smart-shrinking",
                "--margin-top", "0",
                "--margin-right", "0",
                "--margin-bottom", "0",
                "--margin-left", "0",
                "--page-width", pageWidth,
                "--page-height", pageHeight));
        setupZoom(commands);
        setupDpi(commands);
        commands.add(url);
        commands.add(pdf);
        return commands;
    }

    @Override
    public String processBodySize(String html) {
        // Unlike the client-side variant, substitution always happens and there is no check for
        // empty sizes.
        html = html.replace("_IC3_BODY_WIDTH_",  this.pageWidth);
        html = html.replace("_IC3_BODY_HEIGHT_", this.pageHeight);
        return html;
    }

    @Override
    public Double paperWidthInches() {
        return valueToInches(this.pageWidth);
    }

    @Override
    public Double paperHeightInches() {
        return valueToInches(this.pageHeight);
    }

    @Override
    public int getDebugWaitTime() {
        // There is never a debug wait on this path.
        return 0;
    }
}
