package rallemex.dorvefen.ux.common.json;

import com.google.gson.GsonBuilder;

/**
 * The Gson setup shared by every UX reply and JSON request.
 */
public abstract class UxJsonUtils {

    private UxJsonUtils() {
    }

    /**
     * A new builder each call: callers add their own settings before creating the Gson.
     */
    public static GsonBuilder gson() {
        return new GsonBuilder()
            .disableHtmlEscaping();
    }
}
