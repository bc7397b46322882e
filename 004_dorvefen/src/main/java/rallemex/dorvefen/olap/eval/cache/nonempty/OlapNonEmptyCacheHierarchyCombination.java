/*
 * Represents one pair of hierarchies and enumerates every pair from a list of indexing
 * hierarchies.
 */
package rallemex.dorvefen.olap.eval.cache.nonempty;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;

import java.util.ArrayList;
import java.util.List;

public class OlapNonEmptyCacheHierarchyCombination {
    private final OlapHierarchy hierarchy1;
    private final OlapHierarchy hierarchy2;

    /**
     * The constructor takes hierarchy2 first, so combinations stores the earlier list element as
     * hierarchy2.
     */
    public OlapNonEmptyCacheHierarchyCombination(OlapHierarchy hierarchy2,OlapHierarchy hierarchy1) {
        this.hierarchy2 = hierarchy2;
        this.hierarchy1 = hierarchy1;
    }

    public OlapHierarchy getHierarchy1() {
        return hierarchy1;
    }

    public OlapHierarchy getHierarchy2() {
        return hierarchy2;
    }

    @Override
    public String toString() {
        return hierarchy1.getNameX() + " - " + hierarchy2.getNameX();
    }

    public static List<OlapNonEmptyCacheHierarchyCombination> combinations(List<OlapHierarchy> indexingHierarchies) {
        List<OlapNonEmptyCacheHierarchyCombination> combinations = new ArrayList<>();

        int size = indexingHierarchies.size();
        // Each index pair with ii < jj is taken once: for [A, B, C] the pairs hold A, A, B as
        // hierarchy2 and toString prints B - A, C - A, C - B; fewer than two hierarchies give an
        // empty list.
        for (int ii = 0; ii < size; ii++)
            for (int jj = ii + 1; jj < size; jj++)
                combinations.add(new OlapNonEmptyCacheHierarchyCombination(indexingHierarchies.get(ii),indexingHierarchies.get(jj)));

        return combinations;
    }
}
