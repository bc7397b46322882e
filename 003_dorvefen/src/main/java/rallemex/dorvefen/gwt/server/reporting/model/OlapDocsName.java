package rallemex.dorvefen.gwt.server.reporting.model;

import rallemex.dorvefen.fs.OlapPath;

/**
 * The UUID and the name of a document.
 */
public class OlapDocsName {

    private final String uuid;
    private final String name;

    public OlapDocsName(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * From paths: the UUID form of the uuid path and the simple path form of the name path.
     */
    public OlapDocsName(OlapPath uuid, OlapPath name) {
        // Both paths must be non-null; the uuid path gives the UUID form and the name path gives
        // the simple path form.
        this(uuid.toUUID(), name.toSimplePath());
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
