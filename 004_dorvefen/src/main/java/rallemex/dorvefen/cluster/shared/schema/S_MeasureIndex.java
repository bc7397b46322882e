package rallemex.dorvefen.cluster.shared.schema;

import java.io.Serializable;

/**
 * Position of a measure in its measure group definition and index of the facts column holding its
 * values; an alias measure reads the column of another measure and has none of its own.
 */
public class S_MeasureIndex implements Serializable {

    /**
     * Index of the measures not stored in the facts (user measures).
     */
    public static final S_MeasureIndex NOT_USED = new S_MeasureIndex(-1, -1);

    private final int defIndex;
    private final int factsColumnIndex;

    public S_MeasureIndex(int defIndex, int factsColumnIndex) {
        this.defIndex = defIndex;
        this.factsColumnIndex = factsColumnIndex;
    }

    public int getDefIndex() {
        return defIndex;
    }

    public int getFactsColumnIndex() {
        return factsColumnIndex;
    }

    /**
     * A measure whose facts column is the one of an earlier measure.
     */
    public boolean isAlias() {
        // Example: 3/1 is an alias that reads the column of measure 1, while 2/2 owns its column.
        // NOT_USED (-1/-1) is not an alias.
        return factsColumnIndex != defIndex;
    }

    @Override
    public String toString() {
        // Prints the definition index, then the facts column, e.g. "3/1".
        return defIndex + "/" + factsColumnIndex;
    }
}
