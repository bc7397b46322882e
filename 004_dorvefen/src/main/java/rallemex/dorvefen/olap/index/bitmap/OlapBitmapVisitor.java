package rallemex.dorvefen.olap.index.bitmap;

/**
 * Row ids that can be walked (a bitmap, or the AND of several bitmaps not computed yet).
 */
public interface OlapBitmapVisitor {

    boolean isZero();

    boolean isEmpty();

    boolean isNoEmpty();

    long cardinality();

    /**
     * Returns false when the callback stopped the walk early.
     */
    boolean apply(OlapBitmapCallback callback);
}
