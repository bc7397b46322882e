package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * A report definition (JSON text) sent as a file download.
 */
public class GviExportReportResponse extends GviRegularResponse {

    private final String filename;
    private final String report;

    public GviExportReportResponse(DataSourceParameters dsParams, String filename, String report) {
        super(dsParams);
        this.filename = filename;
        this.report = report;
    }

    @Override
    public String getFriendlyType() {
        return "report";
    }

    @Override
    protected void doWriteResponseHeader(HttpServletResponse response) {
        response.setContentType("application/octet-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
    }

    @Override
    protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
        out.write(report.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
        throw new IOException("GVI export report response : not supported in a request batch");
    }
}
