package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;

/**
 * A category member sent to the nodes: its key (scope, hierarchy and member index, cache id) and
 * the sub-cube of facts it stands for.
 */
public class S_CategoryDef {
    private final String name;
    private final OlapHierarchyScope scope;
    private final int hierarchyIndex;
    private final int memberIndex;
    private final long cacheId;
    private final int baseHierarchyIndex;
    private final S_FactSubCube subCube;

    /**
     * Values are copied out of the category at construction. Later only the sub-cube is kept, not
     * the OLAP member.
     */
    public S_CategoryDef(OlapAbstractCategoryMember category, S_FactSubCube subCube) {
        this.name = category.getUniqueNameX();
        this.scope = category.getScope();
        // This is the tuple dimensionality index, the same kind of index S_FactTupleDef passes to
        // its callback.
        this.hierarchyIndex = category.getTupleDimensionalityIndex();
        this.memberIndex = category.getUniqueHierarchyMemberIndex();
        // Scope, hierarchy index, member index and cache id are the fields of N_CategoryKey other
        // than the schema.
        this.cacheId = category.getCacheId();
        OlapHierarchy baseHierarchy = category.getDimension().getBaseHierarchyEx();
        this.baseHierarchyIndex = baseHierarchy != null ? baseHierarchy.getTupleDimensionalityIndex() : -1;
        this.subCube = subCube;
    }

    public OlapHierarchyScope getScope() {
        return scope;
    }

    public int getHierarchyIndex() {
        return hierarchyIndex;
    }

    public int getMemberIndex() {
        return memberIndex;
    }

    public long getCacheId() {
        return cacheId;
    }

    /**
     * The base hierarchy of the category's dimension, -1 when there is none.
     */
    public int getBaseHierarchyIndex() {
        return baseHierarchyIndex;
    }

    public S_FactSubCube getSubCube() {
        return subCube;
    }

    @Override
    public String toString() {
        return name + " [" + scope + "] [" + hierarchyIndex + ":" + memberIndex + "] [cache-id:" + cacheId + "]";
    }
}
