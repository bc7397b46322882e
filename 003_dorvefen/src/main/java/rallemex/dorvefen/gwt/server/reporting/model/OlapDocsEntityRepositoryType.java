package rallemex.dorvefen.gwt.server.reporting.model;

/**
 * The repositories the documents come from.
 */
public enum OlapDocsEntityRepositoryType {
    WEB_DOCS,
    WEB_PUB,
    FILE_SYSTEM;

    /**
     * The repositories of the web applications (docs and public web files), not the server file
     * system.
     */
    public boolean isWeb() {
        // Every constant other than FILE_SYSTEM counts as web, including any constant added later.
        return this != FILE_SYSTEM;
    }
}
