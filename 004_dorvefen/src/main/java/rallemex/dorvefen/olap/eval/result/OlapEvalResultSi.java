package rallemex.dorvefen.olap.eval.result;

import java.util.Arrays;

/**
 * Position of an evaluated cell: its index on each axis. Equal when the indexes are equal.
 */
public class OlapEvalResultSi {
    /**
     * Kept as given, not copied: changing the array after it is used as a map key changes its hash
     * and equality.
     */
    private final int[] si;

    public OlapEvalResultSi(int[] si) {
        this.si = si;
    }

    public int[] getSi() {
        return si;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the indexes element by element, so two positions built from different arrays
        // with the same indexes are equal.
        return other instanceof OlapEvalResultSi && Arrays.equals(si, ((OlapEvalResultSi) other).si);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(si);
    }

    @Override
    public String toString() {
        return Arrays.toString(si);
    }
}
