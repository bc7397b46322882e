package rallemex.dorvefen.cluster.shared.schema;

import java.io.Serializable;
import java.util.BitSet;

/**
 * The hierarchies (by tuple dimensionality index) a measure group indexes its facts on.
 */
public class S_HierarchyDimensionality implements Serializable {

    /**
     * Bit i set means the hierarchy with tuple dimensionality index i is indexed; clear or unset
     * bits read false.
     */
    private final BitSet hierarchies = new BitSet();

    public void addHierarchy(int hierarchyIndex) {
        hierarchies.set(hierarchyIndex);
    }

    public boolean hasHierarchy(int hierarchyIndex) {
        return hierarchies.get(hierarchyIndex);
    }

    @Override
    public String toString() {
        return hierarchies.toString();
    }
}
