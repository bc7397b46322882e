package rallemex.common.utils;

import java.util.BitSet;

/**
 * A bit set (one page of a CdLargeBitSet).
 */
public class CdBitSet extends BitSet {
    private static final long serialVersionUID = -4128460468216702386L;

    public CdBitSet() {
    }
}
