package rallemex.dorvefen.olap.eval.catmember;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;

/**
 * Manager of the category member hierarchies of one scope (schema, session or request).
 */
public interface IOlapBaseCategoryMemberManager {
    /**
     * The scope of the hierarchies created by this manager.
     */
    OlapHierarchyScope getScope();
}
