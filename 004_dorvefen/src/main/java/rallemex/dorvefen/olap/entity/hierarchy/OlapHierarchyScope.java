package rallemex.dorvefen.olap.entity.hierarchy;

/**
 * Life cycle of a hierarchy (and of its category members): the schema, a user session or a
 * single request.
 */
public enum OlapHierarchyScope {
    SCHEMA,
    SESSION,
    /**
     * Static categories of this scope are evaluated when the request is set up; those of the other
     * scopes are evaluated on first use.
     */
    REQUEST
}
