package rallemex.dorvefen.gwt.server.reporting.repository;

/**
 * Permission bypass used when reading or writing nodes on behalf of the report applications:
 * READ grants read access without the label/doc checks, WRITE grants read and write access.
 */
public enum OlapDocsPermsBypass {
    READ,
    WRITE
}
