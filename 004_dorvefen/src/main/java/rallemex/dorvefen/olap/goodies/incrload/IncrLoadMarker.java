package rallemex.dorvefen.olap.goodies.incrload;

import org.jetbrains.annotations.Nullable;

/**
 * Where the incremental loads of a table start from: the greatest value of its incremental load
 * column seen so far.
 */
public class IncrLoadMarker {

    @Nullable
    private Comparable value;

    @SuppressWarnings("unchecked")
    public synchronized void onValue(@Nullable Comparable newValue) {
        // Null never moves the marker, and an equal value keeps the one already held. For example,
        // 5, then 3, then 7 leaves 7.
        if (newValue != null && (value == null || newValue.compareTo(value) > 0)) {
            value = newValue;
        }
    }

    @Nullable
    public synchronized Comparable getValue() {
        return value;
    }

    @Override
    public synchronized String toString() {
        return String.valueOf(value);
    }
}
