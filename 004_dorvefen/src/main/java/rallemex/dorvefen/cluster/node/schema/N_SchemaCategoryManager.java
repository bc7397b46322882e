package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

/**
 * The categories defined with the schema (schema scope).
 */
public class N_SchemaCategoryManager extends N_CategoryManager {

    /**
     * Every category held by this manager has schema scope.
     */
    public N_SchemaCategoryManager() {
        super(OlapHierarchyScope.SCHEMA);
    }
}
