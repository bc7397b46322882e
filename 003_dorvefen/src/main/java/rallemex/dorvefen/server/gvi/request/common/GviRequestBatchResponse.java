/*
 * Joins several GVI sub-responses into one JSON reply of the form
 * {version:'0.6',reqId:'…',status:'ok',responses:[…]}, with the reqId only when the request has
 * one. writeResponse sets the header and adds the JSONP wrapper when needed. writeResponses writes
 * the envelope and asks each sub-response for its body through writeResponseBodyForRequestBatch,
 * in list order. For example, two sub-responses A and B give responses:[A,B]. A batch cannot
 * itself be placed inside a batch.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;
import com.google.visualization.datasource.render.EscapeUtil;

import rallemex.dorvefen.babylon.OlapBabylonService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GviRequestBatchResponse extends GviResponse {

    /**
     * Sub-responses in output order, as passed in; each must implement
     * writeResponseBodyForRequestBatch.
     */
    private final List<GviResponse> queryResponses;

    public GviRequestBatchResponse(DataSourceParameters dsParams, List<GviResponse> queryResponses) {
        super(dsParams);
        this.queryResponses = queryResponses;
    }

    @Override
    public String getFriendlyType() {
        return "batch";
    }

    @Override
    public void writeResponse(HttpServletRequest request, HttpServletResponse response, OlapBabylonService babylon) throws IOException {
        response.setContentType("text/plain; charset=" + getCharsetEncoding());

        OutputStream out = response.getOutputStream();

        if (isJsonP()) {
            // JSONP wraps the whole envelope as handler( … ) so that the client calls its named
            // callback with the batch.
            write(out, dsParams.getResponseHandler() + "(");
        }
        writeResponses(out, babylon);
        if (isJsonP()) {
            write(out, ")");
        }
        out.flush();
    }

    private void writeResponses(OutputStream out, OlapBabylonService babylon) throws IOException {
        write(out, "{version:'0.6'");
        String requestId = dsParams.getRequestId();
        if (requestId != null) {
            // The request id is JSON-escaped because it comes from the client and sits inside
            // single quotes.
            write(out, ",reqId:'").write(out, EscapeUtil.jsonEscape(requestId)).write(out, "'");
        }
        write(out, ",status:'").write(out, StatusType.OK.lowerCaseString()).write(out, "'");

        write(out, ",responses:[");
        for (int ii = 0; ii < queryResponses.size(); ii++) {
            // write batch separator
            if (ii > 0) {
                write(out, ",");
            }
            // write sub response
            GviResponse queryResponse = queryResponses.get(ii);
            // Each sub-response writes only its own JSON object, without headers or a JSONP
            // wrapper, so the batch stays one valid array.
            queryResponse.writeResponseBodyForRequestBatch(out, babylon);
        }
        write(out, "]");
        write(out, "}");
    }

    /**
     * Encodes with the response charset and returns this so calls can be chained on one line.
     */
    private GviRequestBatchResponse write(OutputStream out, String message) throws IOException {
        out.write(message.getBytes(getCharsetEncoding()));
        return this;
    }

    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) {
        // Throws because a batch has no body that can be embedded in another batch.
        throw new RuntimeException("internal error: inconsistent request batch usage");
    }
}
