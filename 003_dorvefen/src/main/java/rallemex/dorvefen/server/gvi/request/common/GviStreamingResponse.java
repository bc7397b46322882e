/*
 * Acts as a GVI reply for streamed requests, whose writeResponse only flushes the servlet output
 * stream. It sets no content type and writes no body, and it skips the debug logging of the base
 * class; its batch body and release do nothing either.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GviStreamingResponse extends GviRegularResponse {

    public GviStreamingResponse(DataSourceParameters dsParams) {
        super(dsParams);
    }

    @Override
    public String getFriendlyType() {
        return "stream";
    }

    @Override
    public void writeResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException {
        // Overrides the base flow as a whole, so doWriteResponseHeader and doWriteResponseBody
        // below are never reached through this method.
        response.getOutputStream().flush();
    }

    @Override
    protected void doWriteResponseHeader(HttpServletResponse response) {

    }

    @Override
    protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {

    }

    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {

    }

    @Override
    public void release() {

    }
}
