package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * An Excel (xlsx) workbook sent as a file download.
 */
public class GviExcelResponse extends GviRegularResponse {

    private final String filename;
    private final byte[] xls;

    public GviExcelResponse(DataSourceParameters dsParams, String filename, byte[] xls) {
        super(dsParams);
        this.filename = filename;
        this.xls = xls;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the array held by the response, not a copy.
     */
    public byte[] getXls() {
        return xls;
    }

    @Override
    public String getFriendlyType() {
        return "excel";
    }

    @Override
    protected void doWriteResponseHeader(HttpServletResponse response) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // Quotes are removed so the name cannot end the quoted header value early; a"b.xlsx is
        // sent as ab.xlsx.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + filename.replace("\"", "") + "\"");
        // The length comes from the same array that doWriteResponseBody writes.
        response.setContentLength(xls.length);
    }

    @Override
    protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
        out.write(xls);
    }

    /**
     * A binary file cannot be part of a (JSON) request batch.
     */
    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
        // This always fails, so an Excel request inside a batch ends with an IOException.
        throw new IOException("GVI excel response : not supported in a request batch");
    }
}
