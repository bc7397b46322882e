/*
 * Response that carries raw image bytes and their content type and writes them straight to the
 * servlet output stream, together with length and long-lived public caching headers. It cannot be
 * used inside a request batch.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GviPhotoResponse extends GviResponse {

    private final String contentType;
    private final byte[] content;

    public GviPhotoResponse(DataSourceParameters dsParams, String contentType, byte[] content) {
        super(dsParams);
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public String getFriendlyType() {
        return "photo";
    }

    @Override
    public void writeResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException {
        response.setHeader("Content-Type", contentType);
        // The length is taken from the byte array, so content must be exactly the body that
        // follows.
        response.setHeader("Content-Length", "" + content.length);
        response.addHeader("Cache-Control", "public, max-age=31536000"); // 365 days

        OutputStream out = response.getOutputStream();
        out.write(content);
        out.flush();
    }

    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) {
        // Batched output is not supported for binary content; reaching this throws instead of
        // writing anything.
        throw new RuntimeException("internal error: inconsistent request batch usage (PNG response)");
    }

}
