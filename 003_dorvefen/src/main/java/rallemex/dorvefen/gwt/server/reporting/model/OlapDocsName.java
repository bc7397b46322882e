package rallemex.dorvefen.gwt.server.reporting.model;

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

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
