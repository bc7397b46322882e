package rallemex.dorvefen.cluster.node.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

/**
 * Key of a category in its manager.
 */
public final class N_CategoryKey {
    private final OlapHierarchyScope scope;
    private final N_Schema schema;
    private final int hierarchyIndex;
    private final int memberIndex;
    private final long cacheId;

    public N_CategoryKey(OlapHierarchyScope scope, N_Schema schema, int hierarchyIndex, int memberIndex, long cacheId) {
        this.scope = scope;
        this.schema = schema;
        this.hierarchyIndex = hierarchyIndex;
        this.memberIndex = memberIndex;
        this.cacheId = cacheId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof N_CategoryKey)) {
            return false;
        }
        N_CategoryKey that = (N_CategoryKey) o;
        // Scope and schema are compared by identity, so two schema instances with the same content
        // still give different keys.
        return hierarchyIndex == that.hierarchyIndex && memberIndex == that.memberIndex && cacheId == that.cacheId
                && scope == that.scope && schema == that.schema;
    }

    @Override
    public int hashCode() {
        int result = scope.hashCode();
        // identityHashCode matches the == test on schema in equals. The schema's own hashCode
        // could disagree with that test.
        result = 31 * result + System.identityHashCode(schema);
        result = 31 * result + hierarchyIndex;
        result = 31 * result + memberIndex;
        result = 31 * result + Long.hashCode(cacheId);
        return result;
    }
}
