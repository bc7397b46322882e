package rallemex.common.utils;

import org.jetbrains.annotations.Nullable;

/**
 * Raw Comparable: both arguments must be comparable with each other, else compareTo throws
 * ClassCastException.
 */
public abstract class CdMaths {

    /**
     * The smaller one, a null value being ignored (null when both are).
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Comparable min(@Nullable final Comparable a, @Nullable final Comparable b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On a tie the first argument is returned, as in max.
        return a.compareTo(b) <= 0 ? a : b;
    }

    /**
     * The larger one, a null value being ignored (null when both are).
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static Comparable max(@Nullable final Comparable a, @Nullable final Comparable b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.compareTo(b) >= 0 ? a : b;
    }
}
