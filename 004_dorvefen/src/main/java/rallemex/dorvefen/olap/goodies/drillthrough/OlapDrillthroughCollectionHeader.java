package rallemex.dorvefen.olap.goodies.drillthrough;

import java.util.List;

/**
 * The names of the columns of a drillthrough result.
 */
public class OlapDrillthroughCollectionHeader {

    private final List<String> identifiers;

    public OlapDrillthroughCollectionHeader(List<String> identifiers) {
        this.identifiers = identifiers;
    }

    /**
     * Returned as given to the constructor, not copied.
     */
    public List<String> getIdentifiers() {
        return identifiers;
    }
}
