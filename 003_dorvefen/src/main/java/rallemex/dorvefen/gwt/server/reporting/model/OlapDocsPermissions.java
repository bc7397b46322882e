package rallemex.dorvefen.gwt.server.reporting.model;

/**
 * What a role may do with a document (or a folder) of the docs repository.
 */
public enum OlapDocsPermissions {
    READ,
    WRITE;

    public boolean canWrite() {
        // Only WRITE allows writing; READ gives false.
        return this == WRITE;
    }
}
