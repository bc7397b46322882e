package rallemex.dorvefen.olap.util;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * A set of names where the case is ignored.
 */
public class OlapCaseInsensitiveNames {

    /**
     * Ordered by CASE_INSENSITIVE_ORDER, so "Sales" and "SALES" count once. A null name throws,
     * both when added and in contains.
     */
    private final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public OlapCaseInsensitiveNames(Collection<String> names) {
        this.names.addAll(names);
    }

    public boolean contains(String name) {
        return names.contains(name);
    }
}
