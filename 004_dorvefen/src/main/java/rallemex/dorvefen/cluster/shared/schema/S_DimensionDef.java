package rallemex.dorvefen.cluster.shared.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Cluster-side dimension with its hierarchies.
 */
public class S_DimensionDef {
    private final String name;
    private final List<S_HierarchyDef> hierarchies = new ArrayList<>();

    public S_DimensionDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addHierarchy(S_HierarchyDef hierarchy) {
        hierarchies.add(hierarchy);
    }

    public List<S_HierarchyDef> getHierarchies() {
        // Read-only view that still shows hierarchies added later.
        return Collections.unmodifiableList(hierarchies);
    }

    public Optional<S_HierarchyDef> getBaseHierarchy() {
        // The first base hierarchy in the order added, or empty when none is flagged as base.
        return hierarchies.stream().filter(S_HierarchyDef::isBase).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
