package rallemex.dorvefen.gwt.server.reporting.repository.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;

/**
 * A report folder node: its path (both as an OlapPath, and as a simple path relative to the report
 * data root), its name and its identifier (UUID form).
 */
public class OlapDocsReportNode {

    /**
     * The report data root.
     */
    public final OlapPath rootNG;

    /**
     * The node path (absolute or already relative to the root).
     */
    public final OlapPath pathNG;

    /**
     * The simple path relative to the report data root.
     */
    public final String path;

    public final String name;

    public final String uuid;

    /**
     * The identifier is stored in UUID form.
     */
    public OlapDocsReportNode(OlapPath root, OlapPath path, OlapPathEntry name, OlapPath uuid) {
        this.rootNG = root;
        this.pathNG = path;
        // pathNG is kept as given, while path is always made relative to root.
        this.path = path.relativeTo(root).toSimplePath();
        this.name = name.getName();
        this.uuid = uuid.toUUID();
    }

    @Override
    public String toString() {
        return path + " [" + uuid + "]";
    }
}
