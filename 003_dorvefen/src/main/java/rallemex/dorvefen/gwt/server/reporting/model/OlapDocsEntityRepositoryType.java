package rallemex.dorvefen.gwt.server.reporting.model;

/**
 * The repositories the documents come from.
 */
public enum OlapDocsEntityRepositoryType {
    WEB_DOCS,
    WEB_PUB,
    FILE_SYSTEM
}
