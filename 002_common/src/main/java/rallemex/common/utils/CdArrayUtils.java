/*
 * Converts a boxed Integer list into a new primitive int array and passes null through as null.
 */
package rallemex.common.utils;

import java.util.List;

public abstract class CdArrayUtils {
    private CdArrayUtils() {
        // forbidden
    }

    public static int[] toIntArray(List<Integer> ints) {
        if (ints == null) {
            return null;
        }
        int [] array = new int[ints.size()];
        for (int ii = 0; ii < array.length; ii++) {
            // A null element throws NullPointerException when unboxed.
            array[ii] = ints.get(ii);
        }
        return array;
    }
}
