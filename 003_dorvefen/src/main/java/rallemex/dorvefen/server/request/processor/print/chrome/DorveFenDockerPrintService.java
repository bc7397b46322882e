/*
 * Sends print jobs to a remote print server over HTTP and turns its replies into job results. The
 * constructor normalises the configured address once. doExecutePrintJob delegates to doPrint,
 * which builds a JSON body from the job, posts it to the "pdf" or "widget" endpoint and buffers
 * the body, gzip-decoded when needed, into bytes. Failures come back as error results rather than
 * exceptions: 429 maps to a translated retry message, other statuses of 300 and above to a server
 * error text, and URI, IO, interrupt and runtime errors to messages with the exception text.
 * getStatus queries the same server's admin/status endpoint, and every request uses a new HTTP/1.1
 * client.
 */
package rallemex.dorvefen.server.request.processor.print.chrome;

import com.google.gson.GsonBuilder;

import rallemex.common.exception.CdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.directories.OlapDirectories;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.http.DorveFenHttpComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponent;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.request.processor.print.DorveFenErrorPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobCommandLine;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJobResult;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class DorveFenDockerPrintService extends DorveFenPrintService {
    /**
     * Always ends with "/" so endpoint names such as "pdf", "widget" or "admin/status" can be
     * appended directly.
     */
    private final String address;

    public DorveFenDockerPrintService(DorveFenHttpComponent httpComponent,
                                    DorveFenPrintComponent printComponent,
                                    OlapDirectories directories,
                                    DorveFenPrintComponentConfiguration configuration) {

        super(httpComponent, printComponent, true);

        String options = configuration.getExecOptions();

        // An empty setting is rejected at construction, so an instance never exists without a
        // server address.
        if (CdStringUtils.isEmpty(options)) {
            String error = "Invalid execOptions [" + options + "] expecting the dorveFen print server address (e.g., myPrintServer.com:8888).";

            throw new RuntimeException(error);
        }

        String prefix = !options.startsWith("http") ? "http://" : "";
        String postfix = !options.endsWith("/") ? "/" : "";

        this.address = prefix + options + postfix;
    }

    @Override
    public void setUp() throws CdException {
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing] Chrome|Chromium headless Docker (setup)");
        OlapLoggers.PRINT.info("[printing] ");
        OlapLoggers.PRINT.info("[printing]     address : " + address);
        OlapLoggers.PRINT.info("[printing] ");
    }

    @Override
    public void shutdownNow() {
    }

    @Override
    protected DorveFenPrintJobResult doExecutePrintJob(OlapBabylonService babylon, DorveFenPrintJob job) {
        OlapLoggers.PRINT.info("[printing] job (" + job.getUuid() + ") started [request:" + job.getRequestUUID() + "]");

        // Only RuntimeException is caught here because doPrint already converts its checked
        // exceptions into error results, so callers always receive a result object.
        try {
            return doPrint(babylon, job);
        } catch (RuntimeException ex) {
            int timeout = job.getTimeout();

            OlapLoggers.PRINT.error("[printing] job (" + job.getUuid() + ") printing [timeout:" + timeout + "sec.] : print error", ex);

            return new DorveFenErrorPrintJobResult(job, "Error printing report : " + ex.getMessage());
        }
    }

    private DorveFenPrintJobResult doPrint(OlapBabylonService babylon, DorveFenPrintJob job) {
        try {
            // The page the print server's browser opens is derived from the inherited
            // listeningUrl, so the remote server must be able to reach this server at that URL.
            String reportURL = job.getChromeNavigateURL(listeningUrl);

            int timeout = job.getTimeout();

            OlapLoggers.PRINT.info("[printing] job (" + job.getUuid() + ") printing [timeout:" + timeout + "sec.] : navigating to : " + reportURL);
            OlapLoggers.PRINT_CONSOLE.warn("[printing] job (" + job.getUuid() + ") printing [timeout:" + timeout + "sec.] : navigating to : " + reportURL);

            DorveFenPrintJobCommandLine commandLine = job.getCommandLine();

            double paperWidth = commandLine.paperWidthInches();
            double paperHeight = commandLine.paperHeightInches();

            String widgetId = job.getWidgetId();
            String format = job.getWidgetFormat();

            // The JSON body keys are the print server's contract: timeoutS is in seconds,
            // waitPeriodMS in milliseconds, and the paper size is in inches.
            Map<String, Object> params = new HashMap<>();

            params.put("job", job.getUuid());
            params.put("timeoutS", job.getTimeout());
            params.put("waitPeriodMS", job.getWaitPeriodMS());
            params.put("debugWaitTimeS", commandLine.getDebugWaitTime());
            params.put("reportURL", reportURL);
            params.put("paperWidth", paperWidth);
            params.put("paperHeight", paperHeight);

            boolean exportWidgetData = CdStringUtils.isNotEmpty(widgetId);

            if (exportWidgetData) {
                params.put("widget", widgetId);
                params.put("format", format);
            }

            URI uri = new URI(this.address + (!exportWidgetData ? "pdf" : "widget"));

            String json = new GsonBuilder().create().toJson(params);

            // The job timeout in seconds bounds the whole HTTP exchange, and advertising gzip is
            // why responseInputStream has to check Content-Encoding.
            HttpRequest request = HttpRequest
                    .newBuilder(uri)
                    .timeout(Duration.ofSeconds(timeout))
                    .header("Cache-Control", "no-cache")
                    .header("Accept-Encoding", "gzip")
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // try-with-resources closes the client after each job, which relies on HttpClient
            // being AutoCloseable (Java 21 and later).
            try (HttpClient client = createClient()) {
                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

                int statusCode = response.statusCode();

                // 429 is tested before the general branch so the user gets the translated
                // "psRetryLater" text and the result keeps the 429 code. The server's body is
                // still read, which closes it, but its text is discarded.
                if (statusCode == 429) {
                    responseErrorMessage(response, statusCode);

                    final String error = babylon.translate("psRetryLater");

                    return new DorveFenErrorPrintJobResult(job, 429, error);
                }

                // For statuses other than 500 the message is "not available", because
                // responseErrorMessage reads the body only for 500 and 429.
                if (statusCode >= 300) {
                    String error = responseErrorMessage(response, statusCode);

                    return new DorveFenErrorPrintJobResult(job, "Print server error (" + statusCode + ") : " + error);
                } else {
                    // The whole document is buffered in memory. File name and content type come
                    // from the job, not from the response headers.
                    try (InputStream is = responseInputStream(response)) {
                        String fileName = getFileName(job);
                        String contentType = getContentType(job);

                        OlapLoggers.PRINT.info("[printing] job (" + job.getUuid() + ") print job finished in server [" + fileName + "] [" + contentType + "]");

                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        IOUtils.copy(is, os);

                        return new DorveFenChromePrintJobResult(job, contentType, os.toByteArray(), fileName);
                    }
                }
            }

        } catch (URISyntaxException ex) {
            OlapLoggers.PRINT.error("[printing] URI error", ex);

            return new DorveFenErrorPrintJobResult(job, "Error printing report (unexpected URI) : " + ex.getMessage());
        } catch (InterruptedException ex) {
            OlapLoggers.PRINT.error("[printing] interrupted", ex);

            return new DorveFenErrorPrintJobResult(job, "Error printing report (interrupted) : " + ex.getMessage());
        } catch (IOException ex) {
            OlapLoggers.PRINT.error("[printing] IO error", ex);

            return new DorveFenErrorPrintJobResult(job, "Error printing report (IO error) : " + ex.getMessage());
        }
    }

    /**
     * Mirrors the endpoint choice in doPrint: a non-empty widget id means a widget export file
     * name, otherwise the PDF name.
     */
    private static String getFileName(DorveFenPrintJob job) {
        if (CdStringUtils.isNotEmpty(job.getWidgetId())) {
            return job.getWidgetFileName();
        }

        return job.getPdfName();
    }

    private static String getContentType(DorveFenPrintJob job) {
        if (CdStringUtils.isNotEmpty(job.getWidgetId())) {
            // Any format other than exactly "csv" (case-sensitive, including null) is labelled as
            // an xlsx spreadsheet.
            return !"csv".equals(job.getWidgetFormat()) ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "text/csv";
        }

        return "application/pdf";
    }

    /**
     * Forces HTTP/1.1 instead of letting the client negotiate HTTP/2.
     */
    protected static HttpClient createClient() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    }

    /**
     * Decompresses only when Content-Encoding equals "gzip" ignoring case; any other encoding is
     * passed through as raw bytes.
     */
    protected static InputStream responseInputStream(HttpResponse<InputStream> httpResponse) throws IOException {
        HttpHeaders headers = httpResponse.headers();
        String encoding = headers.firstValue("Content-Encoding").orElse(null);
        InputStream is = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(httpResponse.body()) : httpResponse.body();

        return is;
    }

    /**
     * Never throws. For 500 and 429 it returns the body as UTF-8 text; for other codes it closes
     * the body unread to release the connection. Any read failure is logged and yields "not
     * available".
     */
    private static String responseErrorMessage(HttpResponse<InputStream> response, int statusCode) {
        try {
            if (statusCode == 500 || statusCode == 429) {
                try (InputStream is = responseInputStream(response)) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    IOUtils.copy(is, os);

                    return os.toString(StandardCharsets.UTF_8);
                }
            }

            response.body().close();

            return "not available";
        } catch (Exception ex) {
            OlapLoggers.PRINT.warn("[printing] could not extract the print server error", ex);

            return "not available";
        }
    }

    /**
     * Always returns at least psAddress, and LinkedHashMap keeps that key first. On success the
     * server's JSON fields are merged after it, and a server key named psAddress would overwrite
     * the local one. The request is a POST with an empty body and a fixed 10-second timeout.
     */
    public LinkedHashMap<String, Object> getStatus() {
        LinkedHashMap<String, Object> status = new LinkedHashMap<>();

        status.put("psAddress", this.address);

        try {
            URI uri = new URI(this.address + "admin/status");

            HttpRequest request = HttpRequest
                    .newBuilder(uri)
                    .timeout(Duration.ofSeconds(10))
                    .header("Cache-Control", "no-cache")
                    .header("Accept-Encoding", "gzip")
                    .POST(HttpRequest.BodyPublishers.ofString(""))
                    .build();

            try (HttpClient client = createClient()) {
                HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

                int statusCode = response.statusCode();

                if (statusCode >= 300) {
                    OlapLoggers.PRINT.error("[printing-docker] could not retrieve its status : " + statusCode);

                    response.body().close();
                } else {
                    try (InputStream is = responseInputStream(response)) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        IOUtils.copy(is, os);

                        // Gson parses the JSON object into a raw Map, so by its default mapping
                        // numeric values arrive as Double.
                        StringReader reader = new StringReader(os.toString(StandardCharsets.UTF_8));

                        //noinspection rawtypes
                        Map json = new GsonBuilder().create().fromJson(reader, Map.class) ;

                        //noinspection unchecked
                        status.putAll(json);
                    }
                }
            }
        } catch (URISyntaxException | InterruptedException | IOException ex) {
            OlapLoggers.PRINT.error("[printing-docker] could not retrieve its status", ex);
        }

        return status;
    }

    /**
     * Runs after each job to remove it through the inherited removeExecutingJob; no local process
     * or client outlives doPrint, so nothing else needs releasing.
     */
    @Override
    protected void onExecutePrintJobFinally(DorveFenPrintJob job) {
        removeExecutingJob(job);
    }
}
