/*
 * Contract for the row-id bitmaps here: bit tests and counts, traversal by iterator or range
 * callback, set algebra that returns bitmaps, and in-place bit setting.
 */
package rallemex.dorvefen.olap.index.bitmap;

public interface OlapBitmap extends OlapBitmapVisitor {

    long getUniqueId();

    long sizeOf();

    boolean isReadOnlySingleton();

    long cardinality();

    int getLastBitPos();

    boolean getBit( final int pos );

    /**
     * Higher values sort first in the OlapBitmapAggregation comparators.
     */
    double sortOrder();

    int compareTo( final OlapBitmap other );

    OlapBitmapIterator getIterator();

    boolean apply( final OlapBitmapCallback callback );

    OlapBitmap or( final OlapBitmap other );

    OlapBitmap and( final OlapBitmap other );

    OlapBitmap andNot( final OlapBitmap other );

    OlapBitmap not( final int lastBit );

    void setBit( final int pos );

    void appendBits( final OlapBitSet bits, final int pos );

    OlapBitmap compact();
}
