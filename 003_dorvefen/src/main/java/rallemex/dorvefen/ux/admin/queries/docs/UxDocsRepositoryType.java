package rallemex.dorvefen.ux.admin.queries.docs;

/**
 * The docs repositories browsed by the admin: the reporting documents, the public web files and
 * the server file system.
 */
public enum UxDocsRepositoryType {
    /**
     * WEB_DOCS is the repository the gizmos listing always reads, whatever the request.
     */
    WEB_DOCS,
    WEB_PUBLIC,
    FILE_SYSTEM,
}
