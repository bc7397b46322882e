/*
 * Renders one GVI data table as JSON or JSONP text. The constructor builds the full envelope
 * string once, with version 0.6, an optional reqId, status ok and the given table JSON, and every
 * write after that only encodes this string. A standalone reply writes it raw or wrapped in the
 * JSONP handler call, while a batch embeds the raw object inside its responses array.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.StatusType;

import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.server.gvi.utils.GviJsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

public class GviTableJsonResponse extends GviRegularResponse {

    /**
     * Complete envelope built by asTable, not just the table part.
     */
    private final String json;

    public GviTableJsonResponse(DataSourceParameters dsParams, @Nullable String json) {
        super(dsParams);
        this.json = asTable(dsParams, json);
    }

    @Override
    public String getFriendlyType() {
        return "table/json";
    }

    /**
     * The table JSON is inserted as given, without escaping, so it must already be valid JSON; a
     * null table becomes a JSON null, giving table:null in the output.
     */
    private static String asTable(DataSourceParameters dsParams, @Nullable String json) {
        GviJsonWriter writer = new GviJsonWriter();

        writer.write("{");
        writer.write("version", "0.6");
        String requestId = dsParams.getRequestId();
        if (requestId != null) {
            writer.write(",").write("reqId", requestId);
        }
        writer.write(",").write("status", StatusType.OK.lowerCaseString());
        writer.write(",").writeKey("table").write(":");
        if (json != null) {
            writer.write(json);
        } else {
            writer.writeNull();
        }
        writer.write("}");
        return writer.asString();
    }

    /**
     * Always UTF-8, which matches getCharsetEncoding unless a subclass overrides that.
     */
    private static byte[] asBytes(String jsonS) {
        byte[] json = jsonS.getBytes(StandardCharsets.UTF_8);
        return json;
    }

    @Override
    protected void doWriteResponseBody(OutputStream out, OlapBabylonService babylon) throws IOException {
        if (!isJsonP()) {
            out.write(asBytes(json));
            out.flush();
            return;
        }
        // For a handler named cb the bytes are cb( followed by the envelope and then );.
        String begin = dsParams.getResponseHandler() + "(";
        String end = ");";

        out.write(begin.getBytes(getCharsetEncoding()));
        out.write(asBytes(json));
        out.write(");".getBytes(getCharsetEncoding()));
        out.flush();
    }

    @Override
    public void writeResponseBodyForRequestBatch(OutputStream out, OlapBabylonService babylon) throws IOException {
        // Inside a batch the raw envelope is written without the JSONP wrapper, since the batch
        // adds its own.
        out.write(asBytes(json));
        out.flush();
    }
}
