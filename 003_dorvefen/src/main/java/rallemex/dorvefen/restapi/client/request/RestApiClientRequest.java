package rallemex.dorvefen.restapi.client.request;

import rallemex.dorvefen.restapi.client.reply.RestApiClientReply;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * A request of the REST API: its command URL, its (string) parameters and the class of its reply
 * payload.
 */
public abstract class RestApiClientRequest<R> {

    /**
     * Prints the JSON sent and received (debugging).
     */
    public static boolean DUMP_JSON = false;

    /**
     * A single shared Gson instance; Gson is thread-safe, so all requests can use it.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Insertion order is kept, so the JSON body and the URL list the parameters in the order they
     * were added.
     */
    protected final Map<String, String> params = new LinkedHashMap<>();

    public abstract String getCommandUrl();

    public abstract Class<R> getReplyClass();

    public String getJsonParams() {
        final String json = GSON.toJson(params);
        if (DUMP_JSON) {
            System.out.println("[REST] " + getCommandUrl() + " << " + json);
        }
        return json;
    }

    public URIBuilder addParams(URIBuilder uri) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            uri.addParameter(param.getKey(), param.getValue());
        }
        return uri;
    }

    public RestApiClientReply parseResponse(byte[] bytes) {
        final String json = new String(bytes, StandardCharsets.UTF_8);
        if (DUMP_JSON) {
            System.out.println("[REST] " + getCommandUrl() + " >> " + json);
        }
        // getAsJsonObject throws if the reply is not a JSON object, for example an array.
        final JsonObject reply = JsonParser.parseString(json).getAsJsonObject();
        // A reply without a status is treated as an error.
        final String status = reply.has("status") ? reply.get("status").getAsString() : "error";
        final JsonElement payload = reply.get("payload");
        // Only an ok reply that has a payload is parsed. Otherwise the parsed payload is null and
        // the raw JSON is kept for getAsError.
        if (!"ok".equalsIgnoreCase(status) || payload == null) {
            return new RestApiClientReply(status, payload, null);
        }
        return new RestApiClientReply(status, payload, parsePayload(payload));
    }

    protected R parsePayload(JsonElement payload) {
        return GSON.fromJson(payload, getReplyClass());
    }
}
