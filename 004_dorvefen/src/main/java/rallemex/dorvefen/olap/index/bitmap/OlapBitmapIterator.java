/*
 * Forward cursor over set positions; the implementations here return -1 once exhausted.
 */
package rallemex.dorvefen.olap.index.bitmap;

public interface OlapBitmapIterator {

    void reset();

    int next();

    int moveTo(final int pos);
}
