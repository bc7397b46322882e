package rallemex.dorvefen.gwt.server.reporting.repository.gizmos;

import rallemex.dorvefen.fs.OlapPath;

/**
 * A gizmo (or gizmo folder) just created, saved or moved: the gizmos root, its absolute path and
 * its name.
 */
public class OlapDocsGizmoNode {

    public final OlapPath root;

    public final OlapPath path;

    public final String name;

    public OlapDocsGizmoNode(OlapPath root, OlapPath path, String name) {
        this.root = root;
        this.path = path;
        this.name = name;
    }

    @Override
    public String toString() {
        // Shows only the path in its error form, not the root or name.
        return path.toErrorPath();
    }
}
