package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.jetbrains.annotations.Nullable;

/**
 * The meta information of a gadget: its synopsis, schema, theme and image (the 'meta' object of
 * the gadget JSON definition, or its top level properties).
 */
public class OlapDocsGizmoGadgetMeta extends OlapDocsGizmoMeta {

    @Nullable
    public final String synopsis;

    @Nullable
    public final String schema;

    @Nullable
    public final String theme;

    @Nullable
    public final String image;

    public OlapDocsGizmoGadgetMeta(@Nullable String synopsis, @Nullable String schema, @Nullable String theme, @Nullable String image) {
        this.synopsis = synopsis;
        this.schema = schema;
        this.theme = theme;
        this.image = image;
    }

    /**
     * Fields are read from the 'meta' object when it is a JSON object. Otherwise they come from
     * the top level, never a mix of both.
     */
    static OlapDocsGizmoGadgetMeta create(JsonObject definition, boolean withImage) {
        JsonObject meta = definition;
        final JsonElement metaElement = definition.get("meta");
        if (metaElement != null && metaElement.isJsonObject()) {
            meta = metaElement.getAsJsonObject();
        }
        return new OlapDocsGizmoGadgetMeta(
                string(meta, "synopsis"),
                string(meta, "schema"),
                string(meta, "theme"),
                withImage ? string(meta, "image") : null
        );
    }
}
