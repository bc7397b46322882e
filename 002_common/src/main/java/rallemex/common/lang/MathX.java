package rallemex.common.lang;

public abstract class MathX {

    public static int compare(final long x, final long y) {
        // Long.compare avoids the overflow of x - y, e.g. Long.MIN_VALUE against 1.
        return Long.compare(x, y);
    }

    public static int compare(final double x, final double y) {
        // Orders NaN above all values and -0.0 below 0.0.
        return Double.compare(x, y);
    }
}
