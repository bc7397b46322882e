package rallemex.dorvefen.restapi.client.reply.mdx;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an ExecuteMdxScript request: the result of each statement of the script.
 */
public class RestApiClientMdxScriptResult {

    /**
     * Keeps its initial empty list when the payload has no results member.
     */
    private List<JsonElement> results = new ArrayList<>();

    public List<JsonElement> getResults() {
        return results;
    }
}
