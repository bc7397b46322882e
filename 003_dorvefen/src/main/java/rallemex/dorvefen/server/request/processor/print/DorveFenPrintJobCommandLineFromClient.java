/*
 * Turns name/value options sent by a client into the argument list for a wkhtmltopdf run, and
 * supplies page and margin sizes from those same options. The constructor cleans every name and
 * value once and stores them in params. Later calls all read that map. setupReportCommandLine and
 * setupTestPageCommandLine differ only in the action in the URL, and both hand off to
 * setupCommandLine, which turns each entry into "--name" plus an optional value. It then appends
 * zoom, dpi, the URL and the output path. processBodySize copies page-width and page-height into
 * the HTML only when the flag given at construction is set.
 */
package rallemex.dorvefen.server.request.processor.print;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DorveFenPrintJobCommandLineFromClient extends DorveFenPrintJobCommandLine {
    /**
     * Keys are cleaned names with '_' already turned into '-', so lookups such as "page-width"
     * match a client name sent as "page_width". Because it is a HashMap, options reach the command
     * line in hash order, not in the client's order.
     */
    private final Map<String,String> params = new HashMap<String,String>();
    /**
     * When false, processBodySize returns the HTML untouched and page-width and page-height need
     * not be present.
     */
    private final boolean processBodySize;

    // options reading local files or writing files on the server : not accepted from the client
    private static final Set<String> FORBIDDEN_OPTIONS = new HashSet<String>(Arrays.asList(
            "enable-local-file-access", "allow", "cache-dir", "cookie-jar", "dump-outline",
            "post-file", "user-style-sheet", "xsl-style-sheet", "header-html", "footer-html"));

    /**
     * Each name and value must be non-null, because both cleaners read them directly. The first
     * bad character throws a RuntimeException, so one bad entry rejects the whole job. Two client
     * names that clean to the same key, such as "margin_top" and "margin-top", leave one entry,
     * and whichever comes later in the iteration wins.
     */
    public DorveFenPrintJobCommandLineFromClient(@Nullable String zoom, @Nullable String dpi, Map<String,String> params, boolean processBodySize) {
        super(zoom, dpi);
        for (Map.Entry<String,String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            String name_ = sanitizeName(name);
            String values_ = sanitizeValue(value);
            this.params.put(name_, values_);
        }
        this.processBodySize = processBodySize;
    }

    @Override
    public void print() {
        // start
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]   processBodySize : " + this.processBodySize);
        OlapLoggers.PRINT.info("[printing] ");
        // print
        for (Map.Entry<String,String> entry : params.entrySet()) {
            OlapLoggers.PRINT.info("[printing]   " + entry.getKey() + " : " + entry.getValue());
        }
        // end
        OlapLoggers.PRINT.info("[printing] ");
    }

    // MUST BE VERY SAFE FOR THE COMMAND LINE!
    // ==> ONLY ALLOWED ARE [0-9a-zA-Z] and [-] [_] ([_] is turned into [-])
    private static String sanitizeName(String name) {
        // A name is built character by character. For example, "margin_top" becomes "margin-top",
        // while "page width" throws on the space. An empty name passes and yields an empty key.
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < name.length(); ii++) {
            char cc = name.charAt(ii);
            if (isDigit(cc) || isLetter(cc) || cc == '-' || cc == '_') {
                // ok, continue
                if (cc == '_') {
                    cc = '-';
                }
                sb.append(cc);
            } else {
                throw new RuntimeException("wkhtmltopdf command line error : invalid argument name [" + name + "]");
            }
        }
        return sb.toString();
    }

    // MUST BE VERY SAFE FOR THE COMMAND LINE!
    // ==> ONLY ALLOWED ARE [0-9a-zA-Z] and [-] [_] [.]
    private static String sanitizeValue(String value) {
        // This exact value is let through whole because its ':' would otherwise be rejected. Any
        // other value containing ':' throws.
        if (value.equals("ic3reportRendered:true")) {
            // safe special case!
            return value;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int ii = 0; ii < value.length(); ii++) {
                char cc = value.charAt(ii);
                // Unlike names, values keep '_' and also allow '.'. So "210mm" and "8.5in" pass,
                // and "1/2" throws on the '/'.
                if (isDigit(cc) || isLetter(cc) || cc == '.' || cc == '-' || cc == '_') {
                    // ok, continue
                    sb.append(cc);
                } else {
                    throw new RuntimeException("wkhtmltopdf command line error : invalid argument name [" + value + "]");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Only the ASCII digits 0 to 9 count, unlike Character.isDigit, which also accepts digits from
     * other scripts.
     */
    private static boolean isDigit(char cc) {
        return cc >= '0' && cc <= '9';
    }

    /**
     * Only ASCII letters count, so accented or other non-ASCII letters make the cleaners throw.
     */
    private static boolean isLetter(char cc) {
        return ((cc >= 'a') && (cc <= 'z')) || ((cc >= 'A') && (cc <= 'Z'));
    }

    @Override
    public List<String> setupReportCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        // listeningUrl is joined directly to uuid, so any separator must already be part of
        // listeningUrl.
        String url = listeningUrl + uuid + "/command?action=printReport";
        OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
        return setupCommandLine(wkhtmltopdf, url, pdf);
    }

    @Override
    public List<String> setupTestPageCommandLine(String uuid, String listeningUrl, String wkhtmltopdf, String pdf) {
        String url = listeningUrl + uuid + "/command?action=printTestPage";
        OlapLoggers.PRINT.info("[printing] job (" + uuid + ") printing : " + url);
        return setupCommandLine(wkhtmltopdf, url, pdf);
    }

    private List<String> setupCommandLine(String wkhtmltopdf, String url, String pdf) {
        List<String> commands = new ArrayList<String>();
        commands.add(wkhtmltopdf);
        for (Map.Entry<String,String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // The check runs on cleaned names, so "cache_dir" is caught as "cache-dir". It runs at
            // build time, so construction succeeds and the error only appears when a command line
            // is requested.
            if (FORBIDDEN_OPTIONS.contains(name)) {
                throw new RuntimeException("wkhtmltopdf command line error : invalid argument name [" + name + "]");
            }
            commands.add("--" + name);
            // The value "true" marks a bare flag: {"disable-smart-shrinking":"true"} adds only
            // "--disable-smart-shrinking", while {"page-width":"210mm"} adds "--page-width" and
            // "210mm". An option therefore cannot be given a literal "true" argument.
            if ( ! value.equals("true")) {
                commands.add(value);
            }
        }
        // Zoom and dpi come after the client options, and the URL and PDF path are added last, as
        // the final two positional arguments.
        setupZoom(commands);
        setupDpi(commands);
        commands.add(url);
        commands.add(pdf);
        return commands;
    }

    @Override
    public String processBodySize(String html) {
        if ( ! processBodySize) {
            return html;
        }
        String height = null;
        String width = null;
        for (Map.Entry<String,String> entry : this.params.entrySet()) {
            String name = entry.getKey();
            if (name.equals("page-height")) {
                height = entry.getValue();
            } else if (name.equals("page-width")) {
                width = entry.getValue();
            }
        }
        // Throws if either size is absent or empty, but only when processBodySize is enabled.
        if (CdStringUtils.isEmpty(height)) {
            throw new RuntimeException("printing error : missing --page-height argument");
        }
        if (CdStringUtils.isEmpty(width)) {
            throw new RuntimeException("printing error : missing --page-width argument");
        }
        // String.replace substitutes every occurrence of each placeholder, using the cleaned value
        // as is, for example "210mm".
        html = html.replace("_IC3_BODY_WIDTH_",  width);
        html = html.replace("_IC3_BODY_HEIGHT_", height);
        return html;
    }

    @Override
    public Double paperWidthInches() {
        return toInches("page-width");
    }

    @Override
    public Double paperHeightInches() {
        return toInches("page-height");
    }

    @Override
    public Double marginTopInches() {
        return toInches("margin-top");
    }

    @Override
    public Double marginBottomInches() {
        return toInches("margin-bottom");
    }

    @Override
    public Double marginLeftInches() {
        return toInches("margin-left");
    }

    @Override
    public Double marginRightInches() {
        return toInches("margin-right");
    }

    @Override
    public int getDebugWaitTime() {
        try {
            String value = this.params.get("debug-waiting-time");
            // A value that is not a whole number, such as "1.5" (which the value cleaner allows),
            // falls into the catch and gives 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    private Double toInches(String key) {
        // A missing key passes null to the inherited valueToInches.
        String value = this.params.get(key);
        return valueToInches(value);
    }
}
