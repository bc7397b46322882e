package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

/**
 * A gizmo (its name, path, permissions...) with its JSON definition.
 */
public class OlapDocsGizmoDefinition {

    public final OlapDocsGizmoName name;

    /**
     * Kept as given; nothing here parses or checks it.
     */
    public final String json;

    public OlapDocsGizmoDefinition(OlapDocsGizmoName name, String json) {
        this.name = name;
        this.json = json;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
