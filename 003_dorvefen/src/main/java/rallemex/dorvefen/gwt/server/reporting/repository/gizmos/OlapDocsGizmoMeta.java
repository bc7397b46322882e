package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.Nullable;

/**
 * The meta information of a gizmo, read from its JSON definition (only gadgets have some).
 */
public abstract class OlapDocsGizmoMeta {

    /**
     * The meta information of the gizmo definition; null when the type has none or the JSON is
     * not readable.
     *
     * @param withImage whether the (large) image of the gizmo is kept
     */
    @Nullable
    public static OlapDocsGizmoMeta create(OlapDocsGizmoEntityType type, @Nullable String json, boolean withImage) {
        // Non-gadgets and null or blank JSON give null without parsing.
        if (type != OlapDocsGizmoEntityType.GADGET || json == null || json.isBlank()) {
            return null;
        }
        try {
            final JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                return null;
            }
            return OlapDocsGizmoGadgetMeta.create(root.getAsJsonObject(), withImage);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    @Nullable
    protected static String string(JsonObject object, String name) {
        final JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Primitives come back as text, e.g. 12 as "12". Arrays and objects come back as JSON
        // text, e.g. ["a"].
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
