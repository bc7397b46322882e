package rallemex.common.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dependencies between nodes (a parent must come before its children): solveOrder gives each
 * node its depth, 0 for a node without parent, else one more than its deepest parent.
 */
public class CdSortingGraph<T> {

    private final Map<T, Set<T>> parents = new LinkedHashMap<>();
    private final Map<T, String> origins = new HashMap<>();

    public static class GraphCycleException extends Exception {
        private static final long serialVersionUID = -4619873340853317745L;

        public GraphCycleException(final String message) {
            super(message);
        }
    }

    /**
     * The child depends on the parent; origin names who declared it (for the cycle errors).
     */
    public void setParentChild(final String origin, final T parent, final T child) {
        // The parent becomes a node too, so a root gets depth 0.
        parents.computeIfAbsent(parent, k -> new LinkedHashSet<>());
        parents.computeIfAbsent(child, k -> new LinkedHashSet<>()).add(parent);
        // Only the first origin declared for a child is kept.
        origins.putIfAbsent(child, origin);
    }

    public Map<T, Integer> solveOrder() throws GraphCycleException {
        final Map<T, Integer> depths = new LinkedHashMap<>();
        // Each depth is stored after its parents' depths, so the result lists parents before their
        // children. E.g. a->b, b->c, a->c gives a 0, b 1, c 2.
        for (final T node : parents.keySet()) {
            depth(node, depths, new ArrayList<>());
        }
        return depths;
    }

    private int depth(final T node, final Map<T, Integer> depths, final List<T> path) throws GraphCycleException {
        // Memoized: each node is solved once.
        final Integer known = depths.get(node);
        if (known != null) {
            return known;
        }
        // A node already on the current path closes a cycle, e.g. "cycle : a -> b -> a".
        if (path.contains(node)) {
            final StringBuilder sb = new StringBuilder("cycle : ");
            for (int i = path.indexOf(node); i < path.size(); i++) {
                sb.append(path.get(i)).append(" -> ");
            }
            sb.append(node);
            // The origin of the node closing the cycle, when one was declared.
            final String origin = origins.get(node);
            throw new GraphCycleException(origin != null ? "[" + origin + "] " + sb : sb.toString());
        }
        path.add(node);
        int depth = 0;
        for (final T parent : parents.getOrDefault(node, Set.of())) {
            depth = Math.max(depth, depth(parent, depths, path) + 1);
        }
        // Popped so sibling branches do not see this node as a cycle.
        path.remove(path.size() - 1);
        depths.put(node, depth);
        return depth;
    }
}
