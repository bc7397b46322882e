package rallemex.dorvefen.olap.goodies.unresolverows;

import java.util.Objects;

/**
 * The facts whose rows could not be resolved: a measure group of a cube.
 */
public class OlapUnresolvedRowsKey {

    private final String cubeName;
    private final String factsName;

    public OlapUnresolvedRowsKey(String cubeName, String factsName) {
        this.cubeName = cubeName;
        this.factsName = factsName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getFactsName() {
        return factsName;
    }

    public String getNameForLogging() {
        return cubeName + "." + factsName;
    }

    @Override
    public boolean equals(Object other) {
        // Both names are compared case-sensitively. ("a.b", "c") and ("a", "b.c") are different
        // keys, even though both log as "a.b.c".
        return other instanceof OlapUnresolvedRowsKey key && cubeName.equals(key.cubeName) && factsName.equals(key.factsName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal keys hash alike.
        return Objects.hash(cubeName, factsName);
    }

    @Override
    public String toString() {
        return getNameForLogging();
    }
}
