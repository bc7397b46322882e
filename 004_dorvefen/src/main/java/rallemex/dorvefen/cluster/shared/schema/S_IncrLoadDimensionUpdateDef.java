package rallemex.dorvefen.cluster.shared.schema;

import java.util.List;

/**
 * After an incremental load, the new max member index of each hierarchy (two parallel lists).
 */
public class S_IncrLoadDimensionUpdateDef {
    private final List<Integer> hierarchyIdx;
    private final List<Integer> hierarchyMaxMemberIdx;

    public S_IncrLoadDimensionUpdateDef(List<Integer> hierarchyIdx, List<Integer> hierarchyMaxMemberIdx) {
        this.hierarchyIdx = hierarchyIdx;
        this.hierarchyMaxMemberIdx = hierarchyMaxMemberIdx;
    }

    /**
     * Entry i pairs the hierarchy at position i with the max member index at position i. The size
     * comes from the first list only, so both lists must be the same length.
     */
    public int size() {
        return hierarchyIdx.size();
    }

    public int getHierarchyIdx(int index) {
        return hierarchyIdx.get(index);
    }

    public int getHierarchyMaxMemberIndex(int index) {
        return hierarchyMaxMemberIdx.get(index);
    }
}
