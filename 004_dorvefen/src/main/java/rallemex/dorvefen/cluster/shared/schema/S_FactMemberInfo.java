package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

/**
 * What the nodes need to compute (and cache) the bitmap of a category member.
 */
public class S_FactMemberInfo {

    public final OlapHierarchyScope scope;

    /**
     * Together with the scope, this matches the cache id part of the node's category key.
     */
    public final long cacheId;

    public S_FactMemberInfo(OlapHierarchyScope scope, long cacheId) {
        this.scope = scope;
        this.cacheId = cacheId;
    }

    @Override
    public String toString() {
        return "[scope:" + scope + "] [cache-id:" + cacheId + "]";
    }
}
