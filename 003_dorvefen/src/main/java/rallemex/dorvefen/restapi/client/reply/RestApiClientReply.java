package rallemex.dorvefen.restapi.client.reply;

import com.google.gson.JsonElement;

import org.jetbrains.annotations.Nullable;

/**
 * A reply of the REST API: {"version":1,"status":"ok|error","payload":...}.
 */
public class RestApiClientReply {

    private final String status;
    @Nullable
    private final JsonElement rawPayload;
    @Nullable
    private final Object payload;

    public RestApiClientReply(String status, @Nullable JsonElement rawPayload, @Nullable Object payload) {
        this.status = status;
        this.rawPayload = rawPayload;
        this.payload = payload;
    }

    public boolean isError() {
        // Any status other than ok, in any letter case, is an error. This includes a missing
        // status, which parseResponse turns into error.
        return !"ok".equalsIgnoreCase(status);
    }

    /**
     * The error as sent by the server (its payload as JSON text).
     */
    public String getAsError() {
        // Without a payload the text ends in an empty string after the colon.
        return "REST API error (" + status + ") : " + (rawPayload != null ? rawPayload.toString() : "");
    }

    @Nullable
    public Object getPayload() {
        return payload;
    }
}
